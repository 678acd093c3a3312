/*
 * Drives EventActivity under Robolectric against a test server started once for the class. It
 * checks what opening the home fetches and stores, the Bluetooth LE check-in payload, alarms for
 * upcoming lectures, the main-looper advertising loop, a beacon dialog shown once, and Tracking's
 * retry of a failed upload. Tests share the database, the GlobalContents singleton and
 * TestSupport's controller list. Each sets the company tool, current event and, where needed, the
 * signed-in person before opening the home, and tearDown closes every activity opened through
 * TestSupport.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.signIn;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event home's background work: what opening it refreshes
 * and stores, the Bluetooth check-in, the offline lecture alarms, and the analytics upload.
 */
@RunWith(RobolectricTestRunner.class)
public class EventHomeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @After
    public void tearDown() {
        // Ends the activities opened through TestSupport after every test; the advertising-loop
        // test shows that this stops the home's re-posted runnable.
        closeAll();
    }

    @Test
    public void openingRefreshesAndStoresTheEventPersonBadgesAndToolThenPublishesTheCheckInAndSetsAlarms() throws Exception {
        // The stored event, person, all badges, event tools and lectures are deleted first, so the
        // wait below can only pass through what the home fetches and stores.
        final DatabaseHelper db = ContentHelper.getDbHelper(ctx);
        db.getEventDao().deleteById(2001);
        db.getPersonDao().deleteById(101);
        db.getBadgeDao().deleteBuilder().delete();
        db.getEventToolDao().deleteBuilder().delete();
        db.getLectureDao().deleteBuilder().delete();
        long now = System.currentTimeMillis();
        // Three lectures: two hours ahead in event 2001, one hour past in 2001, and two hours
        // ahead in 2002. Only the first should get an alarm.
        lecture(93101, 2001, now + 2 * 3600 * 1000L);
        lecture(93102, 2001, now - 3600 * 1000L);
        lecture(93103, 2002, now + 2 * 3600 * 1000L);

        final GlobalContents gc = GlobalContents.getGlobalContents(ctx);
        // Turns on the offline lecture notices and proximity, the two features whose results this
        // test checks.
        GlobalContents.setCompanyTool(ctx, CompanyTool.fromJson("{\"offlinePush\":true,\"proximity\":true}"));
        gc.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001}", Event.class));
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\"}");
        BluetoothAdapter adapter = advertiser();

        EventActivity home = open(EventActivity.class, null);
        // waitFor polls this condition; holds() cannot throw checked exceptions, so DAO failures
        // are rethrown unchecked and fail the test.
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return db.getEventDao().queryForId(2001) != null && db.getPersonDao().queryForId(101) != null
                            && db.getBadgeDao().countOf() == 4 && db.getEventToolDao().queryForId(2001) != null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The fetched name replaces both the stored row and the in-memory current event.
        assertEquals("Dalmeria Summit", db.getEventDao().queryForId(2001).getName());
        assertEquals("Dalmeria Summit", gc.getCurrentEvent().getName());
        Person stored = db.getPersonDao().queryForId(101);
        assertEquals("Ana Souza", stored.getName());
        assertEquals("tok-ana", stored.getTokenID());
        // The refreshed person is stored and also replaces the signed-in user, keeping the token
        // used to sign in.
        assertEquals("Ana Souza", gc.getAuthenticatedUser().getName());
        assertEquals("tok-ana", gc.getAuthenticatedUser().getTokenID());
        assertEquals(EventTool.Duration.week, db.getEventToolDao().queryForId(2001).getDuration());

        // the attendee's check-in is advertised: event then person
        assertAdvertised(adapter, 2001, 101);

        // one alarm, before the lecture still to come of this event
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm fires NOTICE_MILLIS before the lecture begins: for a begin of now plus
        // 7,200,000 ms, it fires at that time minus NOTICE_MILLIS. The past lecture and the other
        // event's lecture add none.
        assertEquals(now + 2 * 3600 * 1000L - NotificationHelper.NOTICE_MILLIS, alarms.get(0).triggerAtTime);
    }

    /**
     * The home for 2001 is finished, then 2002 is made current and the home opened again. The
     * payload then carries 2002, and a single counted advertisement request shows the earlier one
     * was not left running beside it.
     */
    @Test
    public void theCheckInAdvertisementFollowsASwitchOfEvent() {
        GlobalContents gc = GlobalContents.getGlobalContents(ctx);
        GlobalContents.setCompanyTool(ctx, CompanyTool.fromJson("{\"proximity\":true}"));
        gc.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001}", Event.class));
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\"}");
        BluetoothAdapter adapter = advertiser();
        open(EventActivity.class, null).finish();

        // The event list sets the chosen event and opens its home.
        gc.setCurrentEvent(new Gson().fromJson("{\"eventID\":2002}", Event.class));
        open(EventActivity.class, null);
        assertAdvertised(adapter, 2002, 101);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void theHomesAdvertisingLoopEndsWithIt() {
        GlobalContents.setCompanyTool(ctx, CompanyTool.fromJson("{}"));
        GlobalContents.getGlobalContents(ctx).setCurrentEvent(new Gson().fromJson("{\"eventID\":2001}", Event.class));
        open(EventActivity.class, null);
        closeAll();
        // the five-minute advertising runnable is no longer re-posted once the home is gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * The beacon message arrives as intent extras. The activity is built here, not through open,
     * so its controller can run a pause, stop, restart and resume cycle; adding it to
     * TestSupport.controllers lets closeAll end it.
     */
    @Test
    public void aBeaconMessageIsShownOnceNotAgainOnEachReturnToTheHome() {
        GlobalContents.setCompanyTool(ctx, CompanyTool.fromJson("{}"));
        GlobalContents.getGlobalContents(ctx).setCurrentEvent(new Gson().fromJson("{\"eventID\":2001}", Event.class));
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\"}");
        Intent tap = new Intent(ctx, EventActivity.class).putExtra("DIALOG_EXTRA", true)
                .putExtra("DIALOG_EXTRA_MSG", "Welcome to the Main Hall!");
        ActivityController<EventActivity> home = Robolectric.buildActivity(EventActivity.class, tap).setup();
        TestSupport.controllers.add(home);
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowDialog.getShownDialogs().size() == 1;
            }
        });
        home.pause().stop().restart().resume(); // back from another screen
        // Gives any dialog re-posted by the return a second to show before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** A Bluetooth adapter that is on and may advertise. */
    private static BluetoothAdapter advertiser() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Advertising also needs BLUETOOTH_ADVERTISE, so it is granted on the application's
        // shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        return adapter;
    }

    /** The check-in advertised: event, then person. */
    private static void assertAdvertised(BluetoothAdapter adapter, int eventID, int personID) {
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // The manufacturer data is read big-endian, ByteBuffer's default: four bytes of event ID,
        // then four of person ID. For event 2001 the first four bytes are 0x000007D1.
        ByteBuffer payload = ByteBuffer.wrap(data.getManufacturerSpecificData().get(BTCheckInHelper.MANUFACTURER_ID));
        assertEquals(eventID, payload.getInt());
        assertEquals(personID, payload.getInt());
    }

    /**
     * The unique action keeps rows from other runs out of the query. The first item is tracked
     * while the URL points at a closed port, so its dispatch fails. The second is tracked after
     * the URL points at the live server, and dispatch is repeated until both rows are stored,
     * which proves the failed batch was sent again. The URL property is restored in finally.
     */
    @Test
    public void trackedDataReachesTheServerAndABatchThatFailedIsSentAgain() throws Exception {
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\"}");
        final String action = "action/test/" + System.nanoTime();
        final Tracking tracking = Tracking.getInstance(ctx);
        String url = System.getProperty(NetworkHelper.SERVER_URL_PROPERTY);
        // Started with 0, and its actual port is read back with port() to build the URL.
        final StubServer server = StubServer.start(0);
        try {
            // nothing listens on the port of a server just stopped
            StubServer gone = StubServer.start(0);
            gone.stop();
            System.setProperty(NetworkHelper.SERVER_URL_PROPERTY, "http://127.0.0.1:" + gone.port() + "/");
            tracking.track(new Tracking.Data(2001, action, 3001, 1700000000000L));
            tracking.dispatch();

            System.setProperty(NetworkHelper.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
            tracking.track(new Tracking.Data(2001, action, 3002, 1700000001000L));
            waitFor(new Condition() {
                public boolean holds() {
                    tracking.dispatch();
                    return rows(server, action).size() == 2;
                }
            });
        } finally {
            System.setProperty(NetworkHelper.SERVER_URL_PROPERTY, url);
            server.stop();
        }
        // each row as the server stored it: the event, the target, the time and who sent it
        List<String> rows = new ArrayList<>();
        for (JsonObject row : rows(server, action)) {
            rows.add(row.get("eventID").getAsInt() + " " + row.get("targetID").getAsInt() + " "
                    + row.get("time").getAsLong() + " " + row.get("personID").getAsInt());
        }
        // Sorted because the order the two batches reach the server is not fixed.
        Collections.sort(rows);
        assertEquals(Arrays.asList("2001 3001 1700000000000 101", "2001 3002 1700000001000 101"), rows);
    }

    private static List<JsonObject> rows(StubServer server, String action) {
        // Queries while holding the store's monitor, so the read does not interleave with other
        // code synchronizing on the same store.
        synchronized (server.getStore()) {
            return server.getStore().where("tracking", "action", action);
        }
    }

    /**
     * Saves a lecture with only id, event, name and begin time set; begin is in milliseconds.
     */
    private void lecture(int id, int eventID, long begin) {
        new Gson().fromJson("{\"activityID\":" + id + ",\"eventID\":" + eventID + ",\"name\":\"Talk " + id
                + "\",\"dateBegin\":" + begin + "}", Lecture.class).saveToBD(ctx);
    }
}
