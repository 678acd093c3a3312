/*
 * Builds the speaker list from the event's lecture list reply. A LectureMeetingListEvent,
 * delivered on the main thread, is walked activity by activity, and each speaker becomes a row
 * keyed by personID. A LectureErrorEvent instead toasts a network error and keeps the rows already
 * shown. A tap passes the row's personID to openPerson.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The event's speakers (EventActivity SPEAKER tab, SpeakersActivity): everyone listed as a
 * speaker of one of the event's activities (LectureService), each once, in schedule order. A tap
 * opens the person.
 */
public class SpeakersFragment extends MoreListFragment {

    private final PeopleAdapter adapter = new PeopleAdapter();

    public SpeakersFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row at the tapped position supplies the personID.
                openPerson(adapter.getItem(position).personID);
            }
        });
        return view;
    }

    @Override
    protected Object newLoadRequest(Person user, Event event) {
        return new LectureService.LoadLectureListEvent(user, event, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLectureList(LectureService.LectureMeetingListEvent ev) {
        // Replies that arrive after the fragment is detached are dropped.
        if (getActivity() == null) {
            return;
        }
        List<PeopleAdapter.Row> rows = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        JsonElement body = ev.response.body();
        // The body has to be a JSON object with an activities array. Any other reply leaves the
        // list empty and shows the empty text.
        if (body != null && body.isJsonObject() && body.getAsJsonObject().has("activities")) {
            for (JsonElement activity : body.getAsJsonObject().getAsJsonArray("activities")) {
                JsonElement speakers = activity.getAsJsonObject().get("speakers");
                // Activities without a speakers array are skipped.
                if (speakers == null || !speakers.isJsonArray()) {
                    continue;
                }
                for (JsonElement element : speakers.getAsJsonArray()) {
                    JsonObject speaker = element.getAsJsonObject();
                    int personID = speaker.has("personID") ? speaker.get("personID").getAsInt() : 0;
                    // seen.add returns false for a personID already listed, so each speaker
                    // appears once, at the first activity that names them. A missing personID
                    // reads as 0 and is dropped. If one activity names speakers 7 and 9 and the
                    // next names 9 and 4, the rows come out as 7, 9, 4.
                    if (personID != 0 && seen.add(personID)) {
                        rows.add(new PeopleAdapter.Row(personID, text(speaker, "name"), text(speaker, "headline"), text(speaker, "image")));
                    }
                }
            }
        }
        adapter.setDataList(rows);
        textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLectureError(LectureService.LectureErrorEvent ev) {
        if (getActivity() != null) {
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            // The empty text shows only if no earlier load filled the adapter.
            textEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.SPEAKER;
    }
}
