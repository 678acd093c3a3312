package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The current event's information (the EVENT tab's screen).
 */
public class EventInformationActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new EventInformationFragment();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.more_title_event);
    }
}
