/*
 * Robolectric tests of the start flow against the server started by TestServer. They cover the
 * event list in MainActivity, picking an event, and EventActivity's bottom tabs, up arrow and back
 * key. setUp clears the shared GlobalContents state before each test, and tearDown closes the
 * screens TestSupport.open opened. Background work is let through by moving the main looper's
 * clock, either with idleUntil or with TestSupport.waitFor.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the company's events, then the event home with its bottom tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs once, before any test creates the application. TestServer.start launches only once per
     * JVM anyway.
     */
    @BeforeClass
    public static void server() {
        // The returned URL is ignored here because the app reads it from the system property.
        TestServer.start();
    }

    /** As after an install: no user, no event and the default company tool, whatever ran before. */
    @Before
    public void setUp() {
        GlobalContents gc = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        // Without a user, each test starts signed out unless it calls TestSupport.signIn.
        gc.setAuthenticatedUser(null);
        // Clears any event a previous test picked, so MainActivity lists events instead of holding
        // one.
        gc.destroyCurrentEventForSession();
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), null);
    }

    /** The screens leave the bus, so that they answer no later test's events. */
    @After
    public void tearDown() {
        closeAll();
    }

    /** Moves the main looper's clock on by millis, 50 ms a pass, letting the services' threads run between passes. */
    private static void idleUntil(long millis) throws InterruptedException {
        // The clock moves in whole 50 ms steps, so the wait rounds up. For example, idleUntil(300)
        // makes 6 passes, and idleUntil(120) makes 3 passes, moving 150 ms.
        for (long moved = 0; moved < millis; moved += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void eventsListedAndPickedOpenTheEventHome() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        final ListView list = (ListView) main.findViewById(R.id.listEvents);
        // waitFor only needs at least two rows to end the wait. The exact count of 2 is then
        // asserted separately, so a third event fails the test.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return list.getCount() >= 2;
            }
        });
        assertEquals(2, list.getCount());
        // The rows are searched by name, so the test does not rely on the server's order.
        int summit = 0;
        while (!"Dalmeria Summit".equals(((com.dalmeria.inevent.content.Event) list.getItemAtPosition(summit)).getName())) {
            summit++;
        }
        list.performItemClick(list.getChildAt(summit), summit, list.getItemIdAtPosition(summit));
        assertEquals("Dalmeria Summit", GlobalContents.getGlobalContents(main).getCurrentEvent().getName());
        // Robolectric records the started intent instead of launching it, so the event home is
        // opened by hand with that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        // Picking an event also finishes the list screen.
        assertTrue(main.isFinishing());

        EventActivity home = open(EventActivity.class, next);
        idleUntil(500);
        View agenda = home.findViewById(R.id.tab_schedule);
        assertEquals(View.VISIBLE, agenda.getVisibility());
        agenda.performClick();
        idleUntil(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        // Signs in only after the schedule tab has been checked, before the networking tab is
        // chosen.
        TestSupport.signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        home.findViewById(R.id.tab_networking).performClick();
        idleUntil(300);
        assertEquals("People", home.getSupportActionBar().getTitle());
    }

    /**
     * Sets the current event straight from JSON, skipping the list, and then opens EventActivity
     * with no intent.
     */
    private EventActivity openSummit() throws Exception {
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication())
                .setCurrentEvent(new Gson().fromJson("{\"eventID\":2001,\"name\":\"Dalmeria Summit\"}", Event.class));
        return open(EventActivity.class, null);
    }

    @Test
    public void theUpArrowLeavesTheEvent() throws Exception {
        EventActivity home = openSummit();
        idleUntil(300);
        // Tests the bit flag, so the check ignores the other display options.
        assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
        // Up clears the current event before MainActivity is started.
        assertEquals(null, GlobalContents.getGlobalContents(home).getCurrentEvent());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Each tab change is undone by one back press, down to the first screen. Back at the root then
     * needs two presses: the first shows a toast and the second finishes.
     */
    @Test
    public void backWalksBackThroughTheTabsThenTwiceAtTheRootFinishes() throws Exception {
        TestSupport.signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        EventActivity home = openSummit();
        idleUntil(300);
        Fragment root = home.getSupportFragmentManager().findFragmentById(R.id.container);
        home.findViewById(R.id.tab_schedule).performClick();
        idleUntil(300);
        home.findViewById(R.id.tab_networking).performClick();
        idleUntil(300);
        home.onBackPressed();
        idleUntil(100);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        home.onBackPressed();
        idleUntil(100);
        assertSame(root, home.getSupportFragmentManager().findFragmentById(R.id.container));
        // The expected toast text comes from resources, so the check follows the app's own string.
        String again = home.getString(R.string.press_back_one_more_time);
        assertFalse(ShadowToast.showedToast(again));
        home.onBackPressed();
        assertTrue(ShadowToast.showedToast(again));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aTabLeftByBackOpensAgainAndItsReselectReachesTheScreenOnShow() throws Exception {
        TestSupport.signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        EventActivity home = openSummit();
        idleUntil(300);
        // The screen shown on open, which tab_feed later shows again.
        Fragment feed = home.getSupportFragmentManager().findFragmentById(R.id.container);
        home.findViewById(R.id.tab_networking).performClick();
        idleUntil(300);
        home.onBackPressed();
        idleUntil(300);
        // currentFragment has to follow the back press too, not just the container.
        assertSame(feed, home.currentFragment);
        home.findViewById(R.id.tab_networking).performClick();
        idleUntil(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NetworkingFragment);
        home.onBackPressed();
        idleUntil(300);
        home.findViewById(R.id.tab_feed).performClick();
        idleUntil(300);
        // Tapping the feed tab again brings back the same instance rather than a new one.
        assertSame(feed, home.getSupportFragmentManager().findFragmentById(R.id.container));
        assertSame(feed, home.currentFragment);
    }
}
