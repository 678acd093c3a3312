/*
 * Supplies a new PhotoFragment and the photo title through the two FragmentHostActivity hooks, and
 * holds no state of its own.
 */
package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The pictures of the event: hosts PhotoFragment.
 */
public class PhotoActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new PhotoFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.photo_title);
    }
}
