/*
 * Shows the pictures of the event's feed posts in a grid and opens a tapped one full screen.
 * onViewCreated replaces the inherited listView with the grid, hands the grid to the
 * pull-to-refresh layout and attaches a PhotoAdapter whose items are picture URL strings. Each
 * onResume sets the toolbar title and calls reload. Feed lists passed to show are cut down to
 * their pictures, which fill the grid and decide whether the empty text shows.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseListAdapter;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the event's feed posts (EventActivity PHOTO tab, PhotoActivity), from the Feed
 * table, reloaded through FeedService; a tap opens the picture in FullScreenSinglePhotoActivity.
 */
public class PhotoFragment extends FeedListFragment {

    private PhotoAdapter adapter;

    public PhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The grid is only looked up after super.onViewCreated. It is stored in listView and
        // handed to pullToRefreshLayout as its scroll view.
        super.onViewCreated(view, savedInstanceState);
        listView = (GridView) view.findViewById(R.id.gridview);
        pullToRefreshLayout.setScrollView(listView);

        adapter = new PhotoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), FullScreenSinglePhotoActivity.class);
                // The item is the picture URL kept by show; it is passed as photoUrl, with display
                // set to true.
                intent.putExtra("photoUrl", (String) adapter.getItem(position));
                intent.putExtra("display", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        // The title is set only when the host has an action bar, and reload runs on every return
        // to the fragment.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.photo_title);
        }
        reload();
    }

    /** The posts' pictures. */
    @Override
    protected void show(List<Feed> feeds) {
        List<String> pictures = new ArrayList<>();
        for (Feed feed : feeds) {
            // Posts whose picture is the empty string are left out, so three posts of which one
            // has no picture give a grid of two.
            if (!feed.getPicture().equals("")) {
                pictures.add(feed.getPicture());
            }
        }
        adapter.setDataList(pictures);
        textEmpty.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.PHOTO;
    }

    private class PhotoAdapter extends BaseListAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo, parent, false);
            }
            // The root of adapter_photo is cast to ImageView, so that layout's root has to be an
            // ImageView. A recycled cell is loaded again with the URL at its new position.
            globalContents.getImageLoader(dataList.get(position), (ImageView) convertView);
            return convertView;
        }
    }
}
