package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The signed-in user's own schedule: ScheduleFragment in personal mode, hosted as
 * ScheduleActivity hosts it but without the personal/general button. Items open the Lecture or
 * Meeting screens.
 */
public class ItineraryActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_and_tabs);
        getSupportActionBar().setTitle(R.string.PersonalSchedule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            currentFragment = new ScheduleFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onItemSelected(SortableModel item) {
        Intent intent;
        if (item instanceof Lecture) {
            GlobalContents.getGlobalContents(this).setCurrentLecture((Lecture) item);
            intent = new Intent(this, LectureActivity.class);
            intent.putExtra("lectureID", ((Lecture) item).getActivityID());
        } else {
            intent = new Intent(this, MeetingSingleActivity.class);
            intent.putExtra("meetingID", ((Meeting) item).getMeetingID());
        }
        startActivityForResult(intent, Constants.FOR_REFRESH);
        GlobalContents.slideTransitionBegin(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
