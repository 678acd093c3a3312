package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The event's speakers.
 */
public class SpeakersActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new SpeakersFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.more_title_speakers);
    }
}
