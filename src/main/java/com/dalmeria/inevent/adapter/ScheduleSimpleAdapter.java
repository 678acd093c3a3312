/*
 * Shows the lectures held in BaseListAdapter's dataList as two-line rows: the lecture name, and
 * below it the begin and end timestamps formatted as hours and minutes.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.Lecture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lectures to pick from: name, and below it the begin and end times (shown in UTC, as the
 * schedule shows them).
 */
public class ScheduleSimpleAdapter extends BaseListAdapter<Lecture> {

    public ScheduleSimpleAdapter() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Lecture lecture = dataList.get(position);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Formatting in UTC keeps the clock time independent of the device's zone; a begin of
        // 32400000 ms prints "09:00" on every device.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(lecture.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                format.format(new Date(lecture.getDateBeginTS())) + " - " + format.format(new Date(lecture.getDateEndTS())));
        return convertView;
    }
}
