package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseListAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.FeedService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the event's feed posts (EventActivity PHOTO tab, PhotoActivity), from the Feed
 * table, reloaded through FeedService; a tap opens the picture in FullScreenSinglePhotoActivity.
 */
public class PhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

    private GlobalContents globalContents;
    private Event event;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private GridView gridView;
    private TextView textEmpty;
    private PhotoAdapter adapter;

    public PhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());

        gridView = (GridView) view.findViewById(R.id.gridview);
        textEmpty = (TextView) view.findViewById(R.id.textEmpty);
        pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);
        pullToRefreshLayout.setScrollView(gridView);
        GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), FullScreenSinglePhotoActivity.class);
                intent.putExtra("photoUrl", (String) adapter.getItem(position));
                intent.putExtra("display", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        event = globalContents.getCurrentEvent();
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.photo_title);
        }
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
        if (event == null || user == null) {
            pullToRefreshLayout.setRefreshing(false);
            return;
        }
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new FeedService.LoadFeedListEvent(user, event, getActivity()));
    }

    /** The pictures of the event's stored posts, newest first. */
    private void showFromDB() {
        List<String> pictures = new ArrayList<>();
        if (event != null) {
            try {
                List<Feed> feeds = ContentHelper.getDbHelper(getActivity()).getFeedDao().queryBuilder()
                        .orderBy("date", false).where().eq("eventID", event.getEventID()).query();
                for (Feed feed : feeds) {
                    if (!feed.getPicture().equals("")) {
                        pictures.add(feed.getPicture());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        adapter.setDataList(pictures);
        textEmpty.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedListLoaded(FeedService.FeedListLoadedEvent ev) {
        pullToRefreshLayout.setRefreshing(false);
        if (ev.response.body() == null) {
            SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
        } else {
            showFromDB();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError ev) {
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.PHOTO;
    }

    @Override
    public void onTabReSelect() {
        if (gridView != null) {
            gridView.smoothScrollToPosition(0);
        }
    }

    private class PhotoAdapter extends BaseListAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo, parent, false);
            }
            globalContents.getImageLoader(dataList.get(position), (ImageView) convertView);
            return convertView;
        }
    }
}
