/*
 * Supplies a new ProfileFragment and the profile title through the two FragmentHostActivity hooks,
 * and holds no state of its own.
 */
package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The signed-in user's profile.
 */
public class ProfileActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ProfileFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.more_title_profile);
    }
}
