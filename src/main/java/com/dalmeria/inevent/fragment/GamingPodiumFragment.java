/*
 * Shows a scrollable leaderboard for the current event and authenticated user, fetched through the
 * event bus rather than by direct calls. onViewCreated sets up the list and toolbar, posts a load
 * request and shows a blocking progress dialog, and pull-to-refresh posts the same request again.
 * Results arrive on the main thread in one of two subscribers, which fill the adapter or show a
 * network error, then always dismiss the dialog and stop the refresh spinner. Subscribers only
 * receive events between registration in onResume and unregistration in onDestroy.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.GamingPodiumAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment responsible to show the podium with the gamification leadearboard.
 */
public class GamingPodiumFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener {

    public static final String TAG = "GamingPodiumFragment";

    /**
     * User instance.
     */
    private Person user;

    /**
     * Event instance.
     */
    private Event event;

    /**
     * Recycler adapter.
     */
    private GamingPodiumAdapter gamingPodiumAdapter;

    /**
     * Dialog that show the progress bar.
     */
    private ProgressDialog progressDialogLoading;


    /**
     * Pull refresh instance.
     */
    private RecyclerRefreshLayout pullToRefreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Event and user are read once here and reused by every load request, refreshes included,
        // so a different event or login is only picked up when the fragment is created again.
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gaming_podium, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter exists before the first request is posted, so the results subscriber has a
        // list to fill.
        gamingPodiumAdapter = new GamingPodiumAdapter(getActivity());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        // A swipe-down gesture calls onRefresh on this fragment.
        pullToRefreshLayout.setOnRefreshListener(this);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(gamingPodiumAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        //Setup the Toolbar for support actionbar usage
        if (getActivity() instanceof ToolbarActivity){
            ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbarActivity.setSupportActionBar(toolbar);

            //Main way: support the back navigation using ActionBar's back arrow.
            if (toolbarActivity.getSupportActionBar() != null) {
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        // Starts the initial load; the reply is delivered to onGamificationLeaderboardLoaded or
        // onLoadGamificationLeaderboardError.
        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user, event));


        // The dialog stays up until one of the two subscribers, or onDestroy, dismisses it.
        progressDialogLoading = new ProgressDialog(getContext());
        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
        progressDialogLoading.show();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamificationLeaderboardLoaded(GamingService.GamificationLeaderboardLoaded e){
        // A missing event, any status other than 200, or a null body takes the error path, and the
        // list keeps whatever it showed before.
        if (e == null || e.response.code() != 200 || e.response.body() == null) {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }else{
            List<JsonResponse> jsonResponse = e.response.body();

            List<GamingPodiumAdapter.Data> dataList = new ArrayList<>();

            for (int i = 0; i < jsonResponse.size(); i++){

                // Entries whose self is null are skipped, but i still counts them, so the position
                // given to Data is the index in the server list; with entries 0 and 2 valid and
                // entry 1 null, the rows get positions 0 and 2.
                if (jsonResponse.get(i).self != null){
                    JsonObject jsonObject = jsonResponse.get(i).self.getAsJsonObject();

                    //Get the name
                    String name = "";
                    if (jsonObject.has("name")){
                        name = jsonObject.get("name").getAsString();
                    }

                    // points stays null when the key is absent, while name and image fall back to
                    // empty strings.
                    Long points = null;
                    if (jsonObject.has("points")) {
                        points = jsonObject.get("points").getAsLong();
                    }

                    //Get the picture
                    String image = "";
                    if (jsonObject.has("image")){
                        image = jsonObject.get("image").getAsString();
                    }

                    GamingPodiumAdapter.Data data = new GamingPodiumAdapter.Data(name, points, i, image);
                    dataList.add(data);
                }
            }

            // The adapter's list is replaced by the newly built one, not appended to.
            gamingPodiumAdapter.setDataList(dataList);
        }

        // Cleanup runs on the success and error paths alike, so neither the dialog nor the spinner
        // is left showing; the isShowing check lets this run after a pull-to-refresh, when the
        // dialog was already dismissed.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }

        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadGamificationLeaderboardError(GamingService.LoadGamificationLeaderboardError e){
        SnackbarHelper.error(getView(), R.string.toastNetworkError);

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }

        pullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results are received while this fragment is registered, from here until onDestroy.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // Dismissed without checking isShowing, which closes the dialog if the fragment is
        // destroyed while a load is still pending.
        if (progressDialogLoading != null) progressDialogLoading.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
       // A pull gesture always passes true, so the spinner is shown for the whole reload.
       refresh(true);
    }

    /**
     * Loads the leaderboard from server.
     * @param loud if true shows the refresh spinner.
     */
    private void refresh(boolean loud) {
        // With loud false the spinner state is left untouched and only the request is posted.
        if (loud) pullToRefreshLayout.setRefreshing(true);

        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user, event));
    }

}
