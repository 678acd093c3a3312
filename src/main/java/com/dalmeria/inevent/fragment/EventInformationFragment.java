/*
 * Shows the current event's name, date range, place and description in one inflated layout, filled
 * once when the view is created. On resume it puts its tab title in the toolbar, and reselecting
 * its tab scrolls the view back to the top.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The current event's information (EventActivity EVENT tab, EventInformationActivity): name,
 * dates, place and description. The dates are the event's wall-clock dates, kept as UTC.
 */
public class EventInformationFragment extends EventTabFragment {

    public EventInformationFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_information, container, false);
        Event event = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
        // With no current event, the layout's own texts stay as inflated.
        if (event != null) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // The stored timestamps are read as UTC wall-clock dates, so formatting in UTC keeps
            // the device's zone from shifting the day. Midnight UTC would show as the previous day
            // west of UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ((TextView) view.findViewById(R.id.eventName)).setText(event.getName());
            ((TextView) view.findViewById(R.id.eventDates)).setText(format.format(new Date(event.getDateBeginTS()))
                    + " - " + format.format(new Date(event.getDateEndTS())));
            ((TextView) view.findViewById(R.id.eventPlace)).setText(event.getPlace());
            ((TextView) view.findViewById(R.id.eventDescription)).setText(event.getDescription());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume has already scheduled the bottom-bar selection; this sets the toolbar
        // title.
        showTabTitle();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.EVENT;
    }

    @Override
    public void onTabReSelect() {
        // getView is null before the view exists or after it is gone.
        if (getView() != null) {
            getView().scrollTo(0, 0);
        }
    }
}
