package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the list screens of the event tabs (NetworkingFragment, SpeakersFragment,
 * PeopleRankingFragment, NotificationsFragment): the fragment_more_list layout, on the bus while
 * resumed, and on each resume the request that loads the current event's list.
 */
public abstract class MoreListFragment extends EventTabFragment {

    protected ListView listView;
    protected View textEmpty;

    /** The bus event that asks for the event's list. */
    protected abstract Object newLoadRequest(Person user, Event event);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        textEmpty = view.findViewById(R.id.textEmpty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTabTitle();
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Event event = globalContents.getCurrentEvent();
        if (event != null) {
            EventBus.getDefault().post(newLoadRequest(globalContents.getAuthenticatedUser(), event));
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onTabReSelect() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Opens the person. On the event home the host opens it for request 3, with Send message,
     * whose result it turns into a message to that person.
     */
    protected void openPerson(int personID) {
        Intent intent = new Intent(getActivity(), PersonActivity.class);
        intent.putExtra("personID", personID);
        if (getActivity() instanceof EventActivity) {
            intent.putExtra("sendMessage", true);
            getActivity().startActivityForResult(intent, Constants.FOR_SELECTION_PEOPLE);
        } else {
            startActivity(intent);
        }
        GlobalContents.slideTransitionBegin(getActivity());
    }

    /** The value at key as a string; "" when it is missing or null. */
    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
