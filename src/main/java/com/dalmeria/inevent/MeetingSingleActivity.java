/*
 * Loads one meeting row by id in onCreate and fills the same layout LectureActivity uses, reusing
 * LectureActivity.timeText so meeting times print in the same UTC form. Guest names are read from
 * the meeting's JSON array, and the tags view and materials button are hidden. The feedback button
 * passes the meeting id to DialogFeedbackActivity.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.helper.SlideBackActivity;
import com.dalmeria.inevent.helper.ToastHelper;

import org.json.JSONArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One meeting, from int extra meetingID (request 1 of EventActivity and ScheduleActivity), read
 * from the Meeting table: the other person, time, spot and guests, with a button to its feedback
 * form.
 */
public class MeetingSingleActivity extends SlideBackActivity {

    private Meeting meeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_item);
        getSupportActionBar().setTitle(R.string.schedule_meeting_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // A missing extra asks for id -1. That case and a SQLException both end in the null
            // branch below, which shows a toast and closes.
            meeting = ContentHelper.getDbHelper(this).getMeetingDao().queryForId(getIntent().getIntExtra("meetingID", -1));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (meeting == null) {
            ToastHelper.make(R.string.schedule_item_missing, this);
            finish();
            return;
        }

        String title = getString(R.string.text_meeting_with);
        // Without a linked person, the title is just the prefix text.
        if (meeting.getPerson() != null) {
            title += " " + meeting.getPerson().getName();
        }
        ((TextView) findViewById(R.id.itemTitle)).setText(title);
        ((TextView) findViewById(R.id.itemTime)).setText(LectureActivity.timeText(meeting.getDateBegin(), meeting.getDateEnd()));
        ((TextView) findViewById(R.id.itemPlace)).setText(meeting.getSpot());

        List<String> guests = new ArrayList<>();
        JSONArray array = meeting.getGuests();
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects, or that lack personName, give an empty name and
            // are skipped, so no blank names appear between commas. For example,
            // [{personName:A},{},5] shows just A.
            String name = array.optJSONObject(i) == null ? "" : array.optJSONObject(i).optString("personName");
            if (name.length() > 0) {
                guests.add(name);
            }
        }
        ((TextView) findViewById(R.id.itemPeople)).setText(TextUtils.join(", ", guests));
        findViewById(R.id.itemTags).setVisibility(View.GONE);
        findViewById(R.id.buttonMaterials).setVisibility(View.GONE);

        findViewById(R.id.buttonFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeetingSingleActivity.this, DialogFeedbackActivity.class);
                intent.putExtra("meetingID", meeting.getMeetingID());
                startActivity(intent);
            }
        });
    }
}
