/*
 * Fills the shared list with people from a PersonService answer or, when the answer has no body,
 * from every row of the local Person table. The people list and the adapter rows are built
 * together in show, so a tapped position indexes the same person that row displays. Lodging mode
 * comes from the arguments and changes both which people are listed and what a tap does.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The event's people (EventActivity NETWORKING tab, NetworkingActivity), from PersonService; when
 * the server cannot be reached, the people stored in the Person table. A tap opens the person. In
 * lodging mode (LodgingActivity PEOPLE) the list leaves out the user, and a tap invites that
 * person to share a room.
 */
public class NetworkingFragment extends MoreListFragment {

    /**
     * Argument keys set by instantiate; only the lodging flag is read in this class.
     */
    public static final String ARG_FIRST_FLAG = "firstFlag";
    public static final String ARG_LODGING_MODE = "lodgingMode";

    /**
     * Initialised with the fragment, so the same adapter is reused if the view is created again.
     */
    private final PeopleAdapter adapter = new PeopleAdapter();
    /**
     * Kept in the same order as the adapter rows, so a tap position is an index into this list.
     */
    private final List<Person> people = new ArrayList<>();

    public NetworkingFragment() {
    }

    /** LodgingActivity calls instantiate(false, true) for lodging mode. */
    public static NetworkingFragment instantiate(boolean firstFlag, boolean lodgingMode) {
        NetworkingFragment fragment = new NetworkingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FIRST_FLAG, firstFlag);
        args.putBoolean(ARG_LODGING_MODE, lodgingMode);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isLodgingMode() {
        // No arguments, or no lodging flag, means the normal list.
        return getArguments() != null && getArguments().getBoolean(ARG_LODGING_MODE, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Person person = people.get(position);
                // Needs both the flag and a LodgingActivity host; in lodging mode under another
                // host, a tap opens the person instead.
                if (isLodgingMode() && getActivity() instanceof LodgingActivity) {
                    ((LodgingActivity) getActivity()).loadSelectionRoomForPerson(person);
                } else {
                    openPerson(person.getPersonID());
                }
            }
        });
        return view;
    }

    @Override
    protected Object newLoadRequest(Person user, Event event) {
        return new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // An answer that arrives after the fragment has left its activity is dropped, since the
        // toast and the database need a context.
        if (getActivity() == null) {
            return;
        }
        // A null response and a null body both lead to the stored people, after a network toast.
        List<Person> list = ev.response == null ? null : ev.response.body();
        if (list == null) {
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            try {
                list = ContentHelper.getDbHelper(getActivity()).getPersonDao().queryForAll();
            } catch (SQLException e) {
                list = new ArrayList<>();
            }
        }
        show(list);
    }

    private void show(List<Person> list) {
        Person user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        people.clear();
        List<PeopleAdapter.Row> rows = new ArrayList<>();
        for (Person person : list) {
            // The signed-in user's own entry is skipped only in lodging mode; with no user, nobody
            // is skipped.
            if (isLodgingMode() && user != null && person.getPersonID() == user.getPersonID()) {
                continue;
            }
            people.add(person);
            rows.add(new PeopleAdapter.Row(person.getPersonID(), person.getName(), person.getHeadline(), person.getImage()));
        }
        adapter.setDataList(rows);
        // The empty text shows when no rows remain, e.g. in lodging mode when the only person
        // returned is the user.
        textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.NETWORKING;
    }
}
