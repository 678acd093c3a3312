package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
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
public class SpeakersFragment extends Fragment implements InEventFragment {

    private ListView listView;
    private View textEmpty;
    private final PeopleAdapter adapter = new PeopleAdapter();

    public SpeakersFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        textEmpty = view.findViewById(R.id.textEmpty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PersonActivity.class);
                intent.putExtra("personID", adapter.getItem(position).personID);
                startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Event event = globalContents.getCurrentEvent();
        if (event != null) {
            EventBus.getDefault().post(new LectureService.LoadLectureListEvent(globalContents.getAuthenticatedUser(), event, false, false));
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLectureList(LectureService.LectureMeetingListEvent ev) {
        if (getActivity() == null) {
            return;
        }
        List<PeopleAdapter.Row> rows = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        JsonElement body = ev.response.body();
        if (body != null && body.isJsonObject() && body.getAsJsonObject().has("activities")) {
            for (JsonElement activity : body.getAsJsonObject().getAsJsonArray("activities")) {
                JsonElement speakers = activity.getAsJsonObject().get("speakers");
                if (speakers == null || !speakers.isJsonArray()) {
                    continue;
                }
                for (JsonElement element : speakers.getAsJsonArray()) {
                    JsonObject speaker = element.getAsJsonObject();
                    int personID = speaker.has("personID") ? speaker.get("personID").getAsInt() : 0;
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
            textEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.SPEAKER;
    }

    @Override
    public void onTabReSelect() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }
}
