/*
 * Hosts the schedule fragment under a toolbar with tabs and records a schedule screen view in
 * Tracking for the signed-in user. When the fragment reports a selected item, it opens the lecture
 * or meeting detail screen. Tracked data is dispatched when the screen is destroyed.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

import mbanje.kurt.fabbutton.FabButton;

public class ScheduleActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected
{

    public static final String             PREFS_NAME = "com.dalmeria.inevent";
    protected static final String          TAG        = "ScheduleActivity";
    public                 Fragment        currentFragment;
    public                 FabButton       fabWheel;
    public GlobalContents globalContents;
    public Person         currentPerson;
    public Event          currentEvent;
    public Tracking       tracking;

    public ScheduleActivity()
    {
        currentFragment = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment_and_tabs);

        globalContents = GlobalContents.getGlobalContents(this);

        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        tablayout = (TabLayout) findViewById(R.id.tablayout);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The plain action button is hidden here; fabWheel is the one kept.
        fab.setVisibility(View.GONE);
        fabWheel = (FabButton) findViewById(R.id.fab2);
        getSupportActionBar().setTitle(R.string.Schedule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing user skips tracking, but a present user needs currentEvent to be set, because
        // its id goes into the record along with the current time in milliseconds.
        if (currentPerson != null)
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/schedule", currentPerson.getPersonID(), new Date().getTime()));

        // After recreation the fragment manager restores the fragment, so one is added only on a
        // first start. currentFragment then stays null.
        if (savedInstanceState == null)
        {
            currentFragment = new ScheduleFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Sends the tracking data gathered during this screen's life.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Plays the closing slide transition that matches slideTransitionBegin on opening.
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * Any item that is not a Lecture is cast to Meeting, so the fragment must pass only these two
     * kinds. A lecture is also stored as the current lecture in GlobalContents before its screen
     * opens.
     */
    @Override
    public void onItemSelected(SortableModel item)
    {

        try
        {
            if (item instanceof Lecture)
            {
                Lecture lecture = (Lecture) item;
                GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
                Intent intent = new Intent(this, LectureActivity.class);
                intent.putExtra("lectureID", lecture.getActivityID());
                // Both detail screens use request code FOR_REFRESH.
                startActivityForResult(intent, Constants.FOR_REFRESH);
                GlobalContents.slideTransitionBegin(ScheduleActivity.this);
            }
            else
            {
                Meeting meeting = (Meeting) item;
                Intent intent = new Intent(this, MeetingSingleActivity.class);
                intent.putExtra("meetingID", meeting.getMeetingID());
                startActivityForResult(intent, Constants.FOR_REFRESH);
                GlobalContents.slideTransitionBegin(ScheduleActivity.this);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds no menu of its own and leaves the decision to the parent.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation takes the same path as back, so the slide transition plays too.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
