/*
 * Lists the event's leaderboard as ranked rows. The request built in newLoadRequest is answered by
 * a GamificationLeaderboardLoaded or a LoadGamificationLeaderboardError event, each delivered on
 * the main thread. The first replaces the adapter's rows with one row per usable entry, numbered
 * in response order. The second keeps the rows already shown and toasts a network error. Either
 * way, the empty-list text shows only when the adapter is left with no rows.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.GamingService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's people by points (EventActivity RANKING tab, PeopleRankingActivity), from the
 * gaming leaderboard (GamingService), most points first: "1. name" and the points.
 */
public class PeopleRankingFragment extends MoreListFragment {

    private final PeopleAdapter adapter = new PeopleAdapter();

    public PeopleRankingFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    protected Object newLoadRequest(Person user, Event event) {
        return new GamingService.LoadGamificationLeaderboard(user, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeaderboard(GamingService.GamificationLeaderboardLoaded ev) {
        // Replies can arrive after the fragment is detached, when getString would fail, so they
        // are dropped then.
        if (getActivity() == null) {
            return;
        }
        List<PeopleAdapter.Row> rows = new ArrayList<>();
        List<JsonResponse> body = ev.response.body();
        if (body != null) {
            for (JsonResponse entry : body) {
                // Null entries and entries without a self object are skipped. The rank is
                // rows.size() + 1, so skipped entries leave no gap: entries A, null, B give "1. A"
                // and "2. B".
                if (entry == null || entry.self == null) {
                    continue;
                }
                JsonObject self = entry.self;
                // A missing points field counts as 0, and a missing personID gives 0 as well.
                long points = self.has("points") ? self.get("points").getAsLong() : 0;
                rows.add(new PeopleAdapter.Row(self.has("personID") ? self.get("personID").getAsInt() : 0,
                        (rows.size() + 1) + ". " + text(self, "name"),
                        getString(R.string.more_text_points, points), text(self, "image")));
            }
        }
        adapter.setDataList(rows);
        textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeaderboardError(GamingService.LoadGamificationLeaderboardError ev) {
        if (getActivity() != null) {
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            // Rows from an earlier load stay on screen, and the empty text shows only if there
            // were none.
            textEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.RANKING;
    }
}
