package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

/**
 * The event's navigation drawer, replaced by the bottom bar: only its callback interface is in use.
 */
public class EventActivityDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
