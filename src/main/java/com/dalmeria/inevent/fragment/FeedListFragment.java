package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.FeedService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens of the event's feed posts (FeedFragment, PhotoFragment): they show the posts
 * stored in the Feed table, and reload them from the server (FeedService) on resume and on pull
 * to refresh. The layout has textEmpty and pullToRefreshLayout; the subclass finds its list or grid.
 */
public abstract class FeedListFragment extends EventTabFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected GlobalContents globalContents;
    protected Event event;
    protected com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    protected TextView textEmpty;
    protected AbsListView listView;

    /** Shows the event's stored posts, newest first. */
    protected abstract void show(List<Feed> feeds);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        textEmpty = (TextView) view.findViewById(R.id.textEmpty);
        pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);
    }

    /** Called from onResume: shows the current event's stored posts and asks the server again. */
    protected void reload() {
        event = globalContents.getCurrentEvent();
        EventBusHelper.register(EventBus.getDefault(), this);
        showFromDB();
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onRefresh() {
        Person user = globalContents.getAuthenticatedUser();
        // The server lists posts to signed-in people only; others see the stored ones.
        if (event == null || user == null) {
            pullToRefreshLayout.setRefreshing(false);
            return;
        }
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new FeedService.LoadFeedListEvent(user, event, getActivity()));
    }

    private void showFromDB() {
        List<Feed> feeds = new ArrayList<>();
        if (event != null) {
            try {
                feeds = ContentHelper.getDbHelper(getActivity()).getFeedDao().queryBuilder()
                        .orderBy("date", false).where().eq("eventID", event.getEventID()).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        show(feeds);
    }

    @Override
    public void onTabReSelect() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedListLoaded(FeedService.FeedListLoadedEvent ev) {
        pullToRefreshLayout.setRefreshing(false);
        if (ev.response.body() == null) {
            SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
            return;
        }
        // FeedService has stored the server's list.
        showFromDB();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError ev) {
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }
}
