package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.helper.FragmentHostActivity;

/**
 * The event's messages; extras DIALOG_EXTRA (boolean) and DIALOG_EXTRA_MSG (String) first show
 * that message. The extras are handed to NotificationsFragment as its arguments.
 */
public class NotificationsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        Fragment fragment = new NotificationsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.more_title_notifications);
    }
}
