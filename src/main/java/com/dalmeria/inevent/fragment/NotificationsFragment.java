/*
 * Builds a two-line SimpleAdapter list from the EventService answer. The messages are copied and
 * sorted by their date field, newest first, and each becomes one row: the title on the first line,
 * then the text and a formatted date on the second. The optional dialog is shown from onCreateView
 * only on a fresh creation, so recreating the fragment does not show it again.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's messages, newest first (EventActivity NOTIFICATION tab, NotificationsActivity).
 * With the argument DIALOG_EXTRA, the message DIALOG_EXTRA_MSG (from a beacon notification) is
 * shown first in a dialog.
 */
public class NotificationsFragment extends MoreListFragment {

    public NotificationsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        // savedInstanceState is non-null after recreation, so the dialog appears only the first
        // time; a null or empty message shows no dialog.
        if (savedInstanceState == null && args != null && args.getBoolean("DIALOG_EXTRA", false)) {
            String message = args.getString("DIALOG_EXTRA_MSG");
            if (message != null && !message.isEmpty()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.push_new_message_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
        return view;
    }

    @Override
    protected Object newLoadRequest(Person user, Event event) {
        return new EventService.LoadNotificationsEvent(user, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationList(EventService.NotificationListEvent ev) {
        if (getActivity() == null) {
            return;
        }
        // On a failed answer, the list keeps whatever it showed before.
        if (ev.response == null || ev.response.body() == null) {
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            return;
        }
        // Copied into a new list, so sorting does not reorder the response body.
        List<JsonObject> messages = new ArrayList<>(ev.response.body());
        Collections.sort(messages, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                // Comparing b before a sorts in descending order. Messages whose date is missing
                // or not a number count as 0 and go last, e.g. dates 200, 0 and 150 end up as 200,
                // 150, 0.
                return Long.compare(dateOf(b), dateOf(a));
            }
        });
        // Short date and time in the device's default locale and time zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        List<Map<String, String>> rows = new ArrayList<>();
        for (JsonObject message : messages) {
            Map<String, String> row = new HashMap<>();
            row.put("title", text(message, "title"));
            // Seconds times 1000 gives the milliseconds that Date expects, e.g. 1500 becomes
            // 1500000.
            row.put("text", text(message, "text") + "\n" + format.format(new Date(dateOf(message) * 1000L)));
            rows.add(row);
        }
        // A new adapter on each answer replaces the previous list; the keys title and text map to
        // the two lines of simple_list_item_2.
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
        textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The message's date in unix seconds; 0 when missing. */
    private static long dateOf(JsonObject o) {
        try {
            // A value that is not a whole number makes parseLong throw, and the catch turns that
            // into 0.
            return Long.parseLong(text(o, "date"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.NOTIFICATION;
    }
}
