/*
 * Lists the company's events and lets the user pick the current one. onCreate shows whatever the
 * Event table holds, then each onResume asks the server through EventBus for the company tool
 * settings and the event list. onEventList saves each returned event and replaces the list. A pick
 * is stored in GlobalContents for the session and hands over to EventActivity, finishing this
 * screen.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The start: the company's events, from the database at once and then from the server (saved to
 * the database). Picking one makes it the current event and opens EventActivity. With a current
 * event already stored, it goes straight on to EventActivity.
 */
public class MainActivity extends ToolbarActivity {

    private GlobalContents globalContents;
    private EventListAdapter adapter;
    private ListView listEvents;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(this);
        // With a current event stored, the layout is never inflated and the activity finishes at
        // once.
        if (globalContents.getCurrentEvent() != null) {
            openEvent();
            return;
        }

        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(R.string.events_title);

        listEvents = (ListView) findViewById(R.id.listEvents);
        textEmptyText = (TextView) findViewById(R.id.textEmptyText);
        progressBar = findViewById(R.id.progressBar);

        adapter = new EventListAdapter();
        listEvents.setAdapter(adapter);
        listEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event event = adapter.getItem(position);
                globalContents.setCurrentEvent(event);
                globalContents.storeCurrentEventForSession();
                openEvent();
            }
        });

        showEvents(loadEventsFromDB());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips registration and requests when onCreate already finished the activity, because
        // progressBar and the adapter were never set and would be null here.
        if (isFinishing()) {
            return;
        }
        EventBusHelper.register(EventBus.getDefault(), this);
        // Shown until onEventList arrives, which hides it on both outcomes. Both requests go out
        // on every resume, so coming back here refreshes the list.
        progressBar.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new EventService.LoadCompanyToolEvent(Constants.COMPANY_ID, getApplicationContext()));
        EventBus.getDefault().post(new EventService.LoadEventListEvent(Constants.COMPANY_ID));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventList(EventService.EventListEvent ev) {
        progressBar.setVisibility(View.GONE);
        // A null response or body counts as failure. An empty list counts as success and shows the
        // empty text through showEvents.
        if (ev.response != null && ev.response.body() != null) {
            List<Event> events = ev.response.body();
            for (Event event : events) {
                // Saved one by one so the next start can show them from the table before the
                // server answers.
                event.saveToBD(getApplicationContext());
            }
            showEvents(events);
        } else {
            // The events stored last time stay on the list.
            ToastHelper.make(R.string.toastNetworkError, this);
        }
    }

    private List<Event> loadEventsFromDB() {
        try {
            // A query error is printed and yields an empty list, so the screen shows the empty
            // text instead of failing.
            return ContentHelper.getDbHelper(this).getEventDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private void showEvents(List<Event> events) {
        adapter.setEvents(events);
        textEmptyText.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openEvent() {
        startActivity(new Intent(this, EventActivity.class));
        // Finishing keeps this picker off the back stack.
        finish();
    }

    /** One row per event: its name, and its dates below. */
    private static class EventListAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount works before the first setEvents. setEvents holds the caller's
         * list by reference.
         */
        private List<Event> events = new ArrayList<>();

        void setEvents(List<Event> events) {
            this.events = events;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Event getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the events' own ids rather than positions.
            return events.get(position).getEventID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, and only inflates the two-line
            // platform layout otherwise.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Event event = getItem(position);
            // Event days are UTC days, as the schedule shows them.
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ((TextView) view.findViewById(android.R.id.text1)).setText(event.getName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    format.format(new Date(event.getDateBeginTS())) + " - "
                            + format.format(new Date(event.getDateEndTS())));
            return view;
        }
    }
}
