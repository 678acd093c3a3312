/*
 * Shows the current event's sponsors grouped by category, served first from the local database and
 * then refreshed through EventBus. A refresh posts a load request. The reply reaches
 * onLoadSponsors on the main thread, which reposts the body as SaveSponsorsEvent. onSaveSponsors
 * then, on a background thread, replaces the event's stored sponsors, rebuilds categoryList from
 * the database and posts SponsorsSavedEvent, and onSponsorsSaved hands that list to the adapter on
 * the main thread. The fragment is subscribed only between onResume and onPause, so replies that
 * arrive while it is paused are not delivered to it.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.view.HeaderListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SponsorsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

    private View rootView = null;
    private ToolbarActivity mainActivity = null;

    private HeaderListView listView;
    private SponsorsAdapter adapter;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private View layoutNoContent;

    /**
     * Grouped rows shown by the adapter. buildSponsorsFromBD replaces the whole list rather than
     * editing it, and during a save that replacement happens on the background thread; it is read
     * back on the main thread in onSponsorsSaved.
     */
    private List<SponsorsAdapter.Category> categoryList = new ArrayList<>();

    private DatabaseHelper dh;
    private Person user;
    private GlobalContents globalContents;
    private Event event;

    private Dao<Category, Integer> categoryDao;
    private Dao<Sponsor, Integer> sponsorDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Get DatabaseHelper
        dh = ContentHelper.getDbHelper(getActivity());

        // Get User, globalContents
        globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        mainActivity = (ToolbarActivity) getActivity();

        // If getting a DAO throws, the error is only printed and that field stays null.
        try {
            sponsorDao = dh.getSponsorDao();
            categoryDao = dh.getCategoryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sponsors, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set toolbar title
        mainActivity.getSupportActionBar().setTitle(R.string.Sponsors);

        // The list is found by view tag, not by id, so the layout must tag it "listView".
        listView = (HeaderListView) rootView.findViewWithTag("listView");

        // No content
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        imageBig.setText(R.string.md_business);
        imageSmall.setText(R.string.md_work);
        textTitle.setText(R.string.text_no_content_sponsors_title);
        textMessage.setText(R.string.text_no_content_sponsors_message);

        // PULL TO REFRESH!
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // Build Sponsors with the BD
        buildSponsorsFromBD();

        adapter = new SponsorsAdapter(categoryList, mainActivity);
        // Set the adapter
        listView.setAdapter(adapter);

        // The spinner is shown only when there is no cached data; with cached rows the refresh
        // runs quietly behind the list. A network load starts either way.
        if (categoryList.size() > 0) {
            refresh(false);
        } else {
            refresh(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (ToolbarActivity) getActivity();

        if (mainActivity instanceof EventActivity) {
            // update selected tab of the bottom bar
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);
        }

        // Registered in onResume and unregistered in onPause, so the @Subscribe handlers below
        // only fire while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Build the sponsor categories from the database
     */
    private void buildSponsorsFromBD() {
        // Here we select all the Sponsors of the current event
        List<Sponsor> sponsorList = new ArrayList<>();

        // A SQLException is ignored; if the query fails the list stays empty, so the grouped list
        // ends up empty.
        try {
            QueryBuilder<Category, Integer> categoryQueryBuilder = categoryDao.queryBuilder();

            // Sponsors are joined to their category, filtered to the current event and sorted by
            // category_id and then companyName, so sponsors of one category are adjacent and in
            // alphabetical order.
            sponsorList = sponsorDao.queryBuilder().join(categoryQueryBuilder)
                    .orderBy("category_id", true)
                    .orderBy("companyName", true)
                    .where().eq("eventID",  event.getEventID())
                    .query();

            // Each sponsor's category is replaced by the full row loaded by its id, one query per
            // sponsor, so the adapter sees all category fields.
            for (Sponsor sponsor: sponsorList) {
                sponsor.setCategory(categoryDao.queryForId(sponsor.getCategory().getId()));
            }

        } catch (SQLException e) {
        }

        if (sponsorList == null) {
            sponsorList = new ArrayList<Sponsor>();
        }

        // The flat sorted list is grouped into adapter categories by
        // SponsorsAdapter.mountSponsorsByCategory.
        this.categoryList = SponsorsAdapter.mountSponsorsByCategory(sponsorList);
    }

    /**
     * loud only controls the spinner; onRefresh is called in both cases.
     */
    private void refresh(boolean loud) {
        if (loud) mPullToRefreshLayout.setRefreshing(true);
        // Always Refresh Sponsor List
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The tab opens without sign-in too; the server's 401 then gives the error snackbar.
        EventBus.getDefault().post(new SponsorService.LoadSponsorListEvent(user == null ? null : user.getTokenID(), event));
    }

    /**
     * A missing body is reported as a network error and stops the spinner. Otherwise saving is
     * handed to onSaveSponsors through the bus, so the database work leaves the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSponsors(SponsorService.SponsorListEvent ev) {
        if (ev.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        } else {
            // Save the received sponsors
            EventBus.getDefault().post(new SaveSponsorsEvent(ev.response.body()));
        }
    }

    /**
     * ThreadMode.ASYNC runs this on a background thread, so no view is touched here; the UI update
     * waits for onSponsorsSaved.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveSponsors(SaveSponsorsEvent ev) {
        List<JsonResponse> jsonResponses = ev.sponsorList;
        // The event's stored sponsors are replaced by those received.
        try {
            // The delete comes first so that sponsors dropped on the server disappear locally. If
            // it fails, the loop below still runs.
            sponsorDao.delete(sponsorDao.queryForEq("eventID", event.getEventID()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (JsonResponse jsonResponse: jsonResponses) {
            String categoryName = jsonResponse.self.get("category").getAsString();
            // The category name is lower-cased and its first letter upper-cased, e.g. "GOLD
            // SPONSORS" becomes "Gold sponsors". An empty name makes charAt(0) throw
            // StringIndexOutOfBoundsException, which ends the rest of the save.
            StringBuilder categoryNameSb = new StringBuilder(categoryName.toLowerCase());
            categoryNameSb.setCharAt(0, Character.toUpperCase(categoryNameSb.charAt(0)));
            categoryName = categoryNameSb.toString();
            int index = jsonResponse.self.get("index").getAsInt();

            Category newCategory = new Category(index, categoryName);

            try {
                // createOrUpdate updates a row with the same id instead of inserting a second one,
                // so categories that repeat across refreshes do not pile up.
                categoryDao.createOrUpdate(newCategory);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            JsonArray sponsors = jsonResponse.self.get("sponsors").getAsJsonArray();

            for (JsonElement sponsor: sponsors) {
                Sponsor sponsorObj = new Sponsor(sponsor.getAsJsonObject());
                sponsorObj.setCategory(newCategory);

                // getActivity() is read from the background thread and returns null once the
                // fragment is detached.
                sponsorObj.saveToBD(getActivity());
            }
        }

        // Rebuilding here, still off the main thread, means categoryList already holds the new
        // rows when SponsorsSavedEvent reaches the main thread.
        buildSponsorsFromBD();
        EventBus.getDefault().post(new SponsorsSavedEvent());
    }

    /**
     * Switches between the no-content layout and the list based on the rebuilt categoryList, then
     * gives the adapter the new data and stops the spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsSaved(SponsorsSavedEvent ev) {
        if (categoryList.size() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        adapter.setDataSet(categoryList);
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Failure path from SponsorService: shows the network error snackbar and stops the spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsError(SponsorService.SponsorErrorEvent ev) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * The tab type identifies this screen to InEventFragment callers and picks the bottom-bar tab
     * selected in onResume.
     */
    @Override
    public Tab.Type getType() {
        return Tab.Type.SPONSOR;
    }

    /**
     * Selecting the tab again while it is active scrolls the list back to the top. The null checks
     * cover a re-select before the view exists.
     */
    @Override
    public void onTabReSelect() {
        if (listView != null && listView.getListView() != null) {
            listView.getListView().smoothScrollToPosition(0);
        }
    }

    /**
     * These are non-static inner classes, so instances can only be made from a fragment instance
     * and each one keeps a reference to that fragment.
     */
    public class SaveSponsorsEvent {
        public List<JsonResponse> sponsorList;

        public SaveSponsorsEvent(List<JsonResponse> sponsorList) {
            this.sponsorList = sponsorList;
        }
    }

    public class SponsorsSavedEvent {

    }
}
