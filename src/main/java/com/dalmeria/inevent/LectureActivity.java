/*
 * Reads a lecture row by id once in onCreate, fills the shared schedule-item layout from it, and
 * wires two buttons that start DialogFeedbackActivity and MaterialsActivity with the lecture's
 * activity id. timeText is static so MeetingSingleActivity prints its times in the same UTC form.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SlideBackActivity;
import com.dalmeria.inevent.helper.ToastHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One lecture, from int extra lectureID (request 1 of EventActivity and ScheduleActivity), read
 * from the Lecture table: name, time, place, speakers and tags, with buttons to its feedback form
 * and its materials.
 */
public class LectureActivity extends SlideBackActivity {

    /**
     * Set only in onCreate. The click listeners read it later, which holds because onCreate
     * returns before wiring them when it is null.
     */
    private Lecture lecture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_item);
        getSupportActionBar().setTitle(R.string.schedule_lecture_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // A missing extra asks for id -1. A SQLException is only printed and leaves lecture
            // null, so both cases reach the null check below like a deleted row.
            lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(getIntent().getIntExtra("lectureID", -1));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (lecture == null) {
            ToastHelper.make(R.string.schedule_item_missing, this);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.itemTitle)).setText(lecture.getName());
        ((TextView) findViewById(R.id.itemTime)).setText(timeText(lecture.getDateBeginTS(), lecture.getDateEndTS()));
        ((TextView) findViewById(R.id.itemPlace)).setText(lecture.getPlaceName());

        // Speaker names are joined with comma and space, and with no speakers the view gets an
        // empty string.
        List<String> speakers = new ArrayList<>();
        for (Speaker speaker : lecture.getSpeakers()) {
            speakers.add(speaker.getName());
        }
        ((TextView) findViewById(R.id.itemPeople)).setText(TextUtils.join(", ", speakers));

        // Tags are joined the same way; for example, tags named Java and Cloud show as "Java,
        // Cloud".
        List<String> tags = new ArrayList<>();
        for (Tag tag : lecture.getTags()) {
            tags.add(tag.getName());
        }
        ((TextView) findViewById(R.id.itemTags)).setText(TextUtils.join(", ", tags));

        findViewById(R.id.buttonFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LectureActivity.this, DialogFeedbackActivity.class);
                intent.putExtra("activityID", lecture.getActivityID());
                startActivity(intent);
            }
        });

        findViewById(R.id.buttonMaterials).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LectureActivity.this, MaterialsActivity.class);
                intent.putExtra("lectureID", lecture.getActivityID());
                startActivity(intent);
            }
        });
    }

    /** Day, begin and end in UTC, as the schedule rows show them. */
    static String timeText(long begin, long end) {
        // Both instants are read in UTC so the printed day and hours do not shift with the device
        // zone. Only the begin day is printed, so a span past midnight shows the end hour next to
        // the first day's date.
        DateTime dateBegin = new DateTime(begin, DateTimeZone.UTC);
        DateTime dateEnd = new DateTime(end, DateTimeZone.UTC);
        return DateTimeFormat.mediumDate().print(dateBegin) + "  " + DateTimeFormat.shortTime().print(dateBegin)
                + " - " + DateTimeFormat.shortTime().print(dateEnd);
    }
}
