/*
 * Hosts the feed screen. It reads the current event and the signed-in person from GlobalContents,
 * hides the secondary progress button, and records a screen view when someone is signed in. On
 * first creation it places a FeedFragment in the container. The up arrow and the back key both
 * close the activity with the slide-out transition, and queued tracking data is dispatched when
 * the activity is destroyed.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

import mbanje.kurt.fabbutton.FabButton;

/**
 * An activity representing a list of Feed's.
 */
public class FeedActivity extends ToolbarActivity {

    public static final String PREFS_NAME = "com.dalmeria.inevent";

    protected static final String TAG = "FeedActivity";

    public Event currentEvent;
    public Person currentPerson;
    public Fragment currentFragment = null;
    public GlobalContents globalContents;
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker is fetched first because the screen-view record below and the dispatch in
        // onDestroy both go through it.
        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_with_fragment_and_tabs);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        tablayout = (TabLayout) findViewById(R.id.tablayout);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        FabButton fab2 = (FabButton) findViewById(R.id.fab2);
        fab2.setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The record pairs the event ID and person ID with the current time in milliseconds. With
        // no signed-in person, nothing is tracked for this screen.
        if (currentPerson != null)
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/feed", currentPerson.getPersonID(), new Date().getTime()));

        // Only add the fragment on first creation; it is restored afterwards
        if (savedInstanceState == null) {
            currentFragment = new FeedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued tracking data, including the screen-view record made in onCreate, is handed to
        // dispatch as the activity goes away.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            // The home (up) arrow goes through onBackPressed so it gets the same slide-out
            // transition as the back key. Every other item falls through to the parent.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
