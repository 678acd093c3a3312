/*
 * Supplies a new NetworkingFragment and the people title through the two FragmentHostActivity
 * hooks, and holds no state of its own.
 */
package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The event's people.
 */
public class NetworkingActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new NetworkingFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.more_title_people);
    }
}
