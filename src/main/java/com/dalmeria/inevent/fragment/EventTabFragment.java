package com.dalmeria.inevent.fragment;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.listener.InEventFragment;

/**
 * Base of the tab screens of EventActivity that share one (FeedListFragment, MoreListFragment,
 * EventInformationFragment, WebLinkFragment): on resume in the event home it selects its own tab
 * on the bottom bar 200 ms later, as ScheduleFragment and the other tab fragments do, so the bar
 * marks the screen on show, also after Back.
 */
public abstract class EventTabFragment extends Fragment implements InEventFragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof EventActivity) {
            final EventActivity activity = (EventActivity) getActivity();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.bottomBar != null) {
                        activity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    /** As a tab of the event home it names itself in the toolbar, as the other tab fragments do. */
    protected void showTabTitle() {
        if (getActivity() instanceof EventActivity) {
            Tab tab = new Tab(getType());
            ((EventActivity) getActivity()).setToolbarTitle(GlobalContents.getCompanyTool(getActivity()).getTabText(tab.ref, tab.en));
        }
    }
}
