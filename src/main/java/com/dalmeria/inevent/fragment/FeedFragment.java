/*
 * Lists the event's feed posts in a ListView, one row per post with avatar, name, relative date,
 * optional title, text, optional picture and comment count. For rows whose type is not "feed", the
 * name line shows "@" plus the username. FeedListFragment supplies the refresh and storage flow,
 * and this class hands it the list and fills the adapter in show(). On every resume it sets the
 * host's toolbar title and fab, then calls reload(). Tapping a row opens that post's comments.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseListAdapter;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.Date;
import java.util.List;

/**
 * The event's feed posts (EventActivity FEED tab, FeedActivity): shown from the Feed table, and
 * reloaded from the server (FeedService) on resume and on pull to refresh. A post opens
 * FeedCommentActivity; the host's fab opens FeedNewActivity.
 */
public class FeedFragment extends FeedListFragment {

    private ToolbarActivity mainActivity;
    private FeedAdapter adapter;

    public FeedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super.onViewCreated runs first so pullToRefreshLayout is found before use. This listView
        // is also the one FeedListFragment scrolls on tab reselect.
        listView = (ListView) view.findViewById(R.id.listView);
        pullToRefreshLayout.setScrollView(listView);

        adapter = new FeedAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the adapter's current list, the one last given to show().
                Feed feed = (Feed) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), FeedCommentActivity.class);
                // Only the post's id is passed, under "feedID".
                intent.putExtra("feedID", feed.getFeedID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a ToolbarActivity; the cast fails for any other host.
        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(R.string.feedTitle);
        }

        // The host's button writes a new post.
        if (mainActivity.fab != null) {
            // The fab belongs to the host, so its icon, visibility and click action are all set
            // again on each resume.
            mainActivity.fab.setImageResource(android.R.drawable.ic_input_add);
            mainActivity.fab.setVisibility(View.VISIBLE);
            mainActivity.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), FeedNewActivity.class));
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }
        // This registers for the service's events, shows the stored posts, then asks the server,
        // in that order.
        reload();
    }

    @Override
    protected void show(List<Feed> feeds) {
        // Each call replaces the whole row list. The empty text shows for an empty list, for
        // example when there is no event or the query failed.
        adapter.setDataList(feeds);
        textEmpty.setVisibility(feeds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FEED;
    }

    private class FeedAdapter extends BaseListAdapter<Feed> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is, so every view below is set again to avoid stale
                // content.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed, parent, false);
            }
            Feed feed = dataList.get(position);

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            // Initials are drawn first as a placeholder and replaced by the loaded image only when
            // the post has one.
            image.setImageBitmap(InitialsDrawer.draw(getActivity(), feed.getName()));
            if (!feed.getImage().equals("")) {
                globalContents.getImageLoader(feed.getImage(), image);
            }

            ((TextView) convertView.findViewById(R.id.name)).setText(
                    feed.getType().equals("feed") ? feed.getName() : "@" + feed.getUsername());
            TextView date = (TextView) convertView.findViewById(R.id.date);
            try {
                // The date is a string of epoch seconds, times 1000 for milliseconds: "1500000000"
                // becomes 1500000000000. An empty, null or non-numeric date leaves the field
                // blank.
                date.setText(TimeHelper.fromNow(new Date(Long.parseLong(feed.getDate()) * 1000), getActivity()));
            } catch (NumberFormatException e) {
                date.setText("");
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(feed.getTitle());
            // An empty title hides the view, so no blank line is left above the text.
            title.setVisibility(feed.getTitle().equals("") ? View.GONE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.text)).setText(feed.getText());

            ImageView picture = (ImageView) convertView.findViewById(R.id.picture);
            // The picture view is hidden when the post has no picture.
            picture.setVisibility(feed.getPicture().equals("") ? View.GONE : View.VISIBLE);
            globalContents.getImageLoader(feed.getPicture(), picture);

            ((TextView) convertView.findViewById(R.id.comments)).setText(
                    getString(R.string.feed_comments_count, feed.getComments()));
            return convertView;
        }
    }
}
