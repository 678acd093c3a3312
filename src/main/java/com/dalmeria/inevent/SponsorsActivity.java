package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * Hosts SponsorsFragment: the event's sponsors by category.
 */
public class SponsorsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new SponsorsFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.Sponsors);
    }
}
