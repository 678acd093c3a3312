/*
 * Drives the scanner, access-control, statistics and check-in station screens under Robolectric
 * and checks their effects on the test server, which is started once for the class. setUp signs in
 * as the access controller and loads event 2001 from the server. Tests then open screens through
 * TestSupport, feed codes to ScannerActivity.handleResult through scan(), and poll with waitFor
 * until the screen or the server shows the expected state. Counts and ids are read straight from
 * the server's event.checkIn.find answer.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.hardware.Camera;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.stubprinter.StubPrinter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowCamera;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zbar.Result;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.find;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Access control and the QR scanner, against the server stand-in. Seed: event 2001
 * with 101 and 102 present; 111 is its access controller, 113 a sponsor. Each test takes people
 * of its own and reads the counts before it acts.
 * A decoded code reaches ScannerActivity through handleResult, as the camera hands it. zbar's
 * classes are instrumented, so that Robolectric swallows their System.loadLibrary calls (its
 * native libraries are Android builds) and makes ImageScanner's native methods no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", instrumentedPackages = {"me.dm7.barcodescanner.zbar", "net.sourceforge.zbar"})
public class AccessControlTest {

    private GlobalContents globalContents;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the update-manager rows saved by earlier tests before anything is loaded.
        ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getUpdateManagerDao().deleteBuilder().delete();
        // Granted in advance so the camera and storage permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        signIn(111, "tok-access", "accessController");
        // server() returns the answer's self object when there is one, and that object is read as
        // the current event.
        globalContents.setCurrentEvent(new Gson().fromJson(server("event.get", "tokenID=tok-access"), Event.class));
    }

    @After
    public void tearDown() {
        // the screens leave the bus, as they do when closed
        closeAll();
    }

    @Test
    public void attendeeCodeChecksInAtTheEventAndASecondScanIsRefused() {
        int before = presentCount();
        ScannerActivity a = scanner(ScannerActivity.TYPE.CHECK_IN_EVENT, -1);
        scan(a, "103");
        // The screen's count must read one more than the server count taken before, e.g. 5 present
        // becomes 6 present.
        waitFor(shows(a, (before + 1) + " present"));
        assertTrue(presentIds().contains("103"));

        scan(a, "103");
        // A second scan of the same code must show the refusal, in a dialog or on screen, and
        // leave the server count unchanged.
        waitFor(shows(a, a.getString(R.string.dialog_scanner_cannot_checkin_twice_text)));
        assertEquals(before + 1, presentCount());
    }

    @Test
    public void checkInAtALecturePickedFromTheSchedule() {
        Activity access = open(AccessControllerActivity.class, null);
        // The scanner is opened with the exact intent the access screen started after the lecture
        // was picked.
        ScannerActivity a = open(ScannerActivity.class, pickLecture(access, R.string.qrcode_title_check_in_activity, "Building offline-first apps").intent);
        scan(a, "104");
        waitFor(shows(a, "1 present"));
    }

    @Test
    public void enrolRowEnrolsTheScannedPersonInTheLecturePicked() {
        Activity access = open(AccessControllerActivity.class, null);
        ShadowActivity.IntentForResult started = pickLecture(access, R.string.qrcode_title_enroll_activity, "Pricing for startups");
        ScannerActivity a = open(ScannerActivity.class, started.intent);
        scan(a, "104");
        // The enrol scan ends the scanner at once instead of showing a count.
        assertTrue(a.isFinishing());
        // Robolectric does not pass the scanner's result back to the access screen here, so its
        // result code and intent are delivered by hand.
        shadowOf(access).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        waitFor(shows(access, access.getString(R.string.access_enrolled)));
    }

    @Test
    public void signInCodeSignsInAndOpensTheEventEnrolment() {
        // Signed out first, because a sign-in code is scanned from the logged-out state.
        globalContents.setAuthenticatedUser(null);
        ScannerActivity a = scanner(ScannerActivity.TYPE.LOGIN, -1);
        scan(a, "105_0_tok-eva_2001");
        // Polls until an activity start is recorded, then checks that it is the enrolment screen
        // for event 2001 and that person 105 is now signed in.
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventEnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2001, next.getIntExtra("eventID", 0));
        assertEquals(105, globalContents.getAuthenticatedUser().getPersonID());
    }

    @Test
    public void scannerClosedForAMissingLectureLeavesTheBus() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("type", ScannerActivity.TYPE.CHECK_IN_ACTIVITY).putExtra("lectureID", -1);
        // Only create() is run: with lecture ID -1 the scanner must already be finishing there,
        // and destroying it must still remove it from the bus.
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class, intent).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertFalse(EventBus.getDefault().isRegistered(c.get()));
    }

    @Test
    public void badgeScannerLeavesThePrinterWhenClosed() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The stub printer reads and writes the shadow socket's streams, so the scanner's
        // Bluetooth connection talks to it.
        final StubPrinter printer = new StubPrinter(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), StubPrinter.KEY);
        printer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("type", ScannerActivity.TYPE.BADGE_PRINT).putExtra("device", device);
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        // One handshake shows that the scanner connected to the printer before it is closed.
        waitFor(new Condition() {
            public boolean holds() {
                return printer.getHandshakes() == 1;
            }
        });
        // Runs the full close sequence; the socket must be disconnected afterwards.
        c.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void checkOutOfTheEvent() {
        int before = presentCount();
        ScannerActivity a = scanner(ScannerActivity.TYPE.CHECK_OUT_EVENT, -1);
        scan(a, "101");
        // Checking out person 101 must lower the shown count by one and drop 101 from the server's
        // present ids.
        waitFor(shows(a, (before - 1) + " present"));
        assertFalse(presentIds().contains("101"));
    }

    @Test
    public void unknownCodeShowsInvalidQrCode() {
        int before = presentCount();
        ScannerActivity a = scanner(ScannerActivity.TYPE.CHECK_IN_EVENT, -1);
        // A code matching no known attendee must show the invalid-code message and change nothing.
        scan(a, "999");
        waitFor(shows(a, a.getString(R.string.invalid_qr_code)));
        assertEquals(before, presentCount());
    }

    @Test
    public void sponsorScanAddsALeadAndRatesIt() {
        // Replaces the access controller with the sponsor for this test only; setUp signs in again
        // before the next test.
        signIn(113, "tok-rep", "sponsor");
        final ScannerActivity a = scanner(ScannerActivity.TYPE.SPONSOR, -1);
        scan(a, "105");
        final View panel = a.findViewById(R.id.layoutLeadQualify);
        waitFor(new Condition() {
            public boolean holds() {
                // the lead is there once rating it fails on the rating (400), not on the lead (404)
                return panel.getVisibility() == View.VISIBLE
                        && status("sponsor.lead.rate", "tokenID=tok-rep", "personID=105", "rating=-1") == 400;
            }
        });
        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(4);
        // Setting the rating must reach the server, so the lead is read back until its rating is
        // 4.
        waitFor(new Condition() {
            public boolean holds() {
                return lead(105).get("rating").getAsInt() == 4;
            }
        });
        // lead() asks with source check, so a source of scanner shows that the stored lead came
        // from this scan and not from the lookup.
        assertEquals("scanner", lead(105).get("source").getAsString());
        assertEquals(View.GONE, panel.getVisibility());
        // the data collector (MoreFragment, request 12) opens the person scanned
        assertEquals(112, shadowOf(a).getResultCode());
        assertEquals("105", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test
    public void statisticsShowTheCounts() {
        final int checkIns = statistics().get("checkIns").getAsInt();
        // Posts the service's check-in event straight onto the bus, with no scanner involved, for
        // person 106 at event 2001.
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent("tok-access", 2001, 106, "1700000000"));
        waitFor(new Condition() {
            public boolean holds() {
                return presentIds().contains("106");
            }
        });
        final Activity a = open(EventStatisticsActivity.class, null);
        waitFor(new Condition() {
            public boolean holds() {
                // Waits for the check-ins figure to reach the value read before plus one, then
                // compares present and check-outs with the server's current numbers.
                return String.valueOf(checkIns + 1).equals(text(a, R.id.textCheckIns));
            }
        });
        JsonObject now = statistics();
        assertEquals(now.get("present").getAsString(), text(a, R.id.textPresent));
        assertEquals(now.get("checkOuts").getAsString(), text(a, R.id.textCheckOuts));
    }

    @Test
    public void signingOutLeavesAccessControlMode() {
        // Turns access-controller mode on first, so signing out has something to clear.
        ContentHelper.setAccessController(RuntimeEnvironment.getApplication());
        Activity access = open(AccessControllerActivity.class, null);
        row(access, access.getString(R.string.signOut)).performClick();
        idle();

        assertNull(globalContents.getAuthenticatedUser());
        assertFalse(ContentHelper.isAccessController(RuntimeEnvironment.getApplication()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void switchCameraRestartsTheOtherCamera() {
        // Registers camera infos for ids 0 and 1 so the shadow camera can open either one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ScannerActivity a = scanner(ScannerActivity.TYPE.CHECK_IN_EVENT, -1);
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowCamera.getLastOpenedCameraId() == ScannerActivity.REAR_CAMERA;
            }
        });
        shadowOf(a).clickMenuItem(R.id.action_switch);
        // Advances the main looper 300 ms after the click, so work posted with a delay gets run.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowCamera.getLastOpenedCameraId() == ScannerActivity.FRONTAL_CAMERA;
            }
        });
    }

    @Test
    public void proximityStationChecksInTheAttendeesSeenOnce() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // the shadow scanner hands the results it holds to a scan when it starts
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Person 104 is seen twice at event 2001 with different signal strengths, and person 105
        // once at event 2002; the station must count one attendee.
        scanner.addScanResult(advertisement(adapter, 2001, 104, -50));
        scanner.addScanResult(advertisement(adapter, 2001, 104, -60));
        scanner.addScanResult(advertisement(adapter, 2002, 105, -50));
        Activity a = open(CheckInActivity.class, null);
        waitFor(shows(a, a.getString(R.string.check_in_station_count, 1)));
        waitFor(new Condition() {
            public boolean holds() {
                return presentIds().contains("104");
            }
        });
        // 105 advertised a different event, so it must not be checked in.
        assertFalse(presentIds().contains("105"));
    }

    // ---- helpers ----

    /** The access-control row, then the lecture in the schedule: the scanner started for a result. */
    private static ShadowActivity.IntentForResult pickLecture(Activity access, int row, String lecture) {
        // Opens the chosen row, lets queued work and work delayed up to 300 ms run on the main
        // looper, and waits for the lecture title before clicking it.
        row(access, access.getString(row)).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        waitFor(shows(access, lecture));
        row(access, lecture).performClick();
        return shadowOf(access).getNextStartedActivityForResult();
    }

    /** What BTCheckInHelper publishes: manufacturer data, int eventID then int personID. */
    private static ScanResult advertisement(BluetoothAdapter adapter, int eventID, int personID, int rssi) throws Exception {
        // Twelve bytes: a length byte of 11 counting the bytes after it, a type byte, the
        // manufacturer id as a little-endian short, then eventID and personID as big-endian ints.
        ByteBuffer bytes = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 11).put((byte) 0xFF).putShort((short) BTCheckInHelper.MANUFACTURER_ID)
                .order(ByteOrder.BIG_ENDIAN).putInt(eventID).putInt(personID);
        // parseFromBytes is looked up by reflection and called statically, turning the raw bytes
        // into the ScanRecord that the scan result carries.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) bytes.array());
        // All results use the same device address; only the record and the rssi differ.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0);
    }

    private void signIn(int personID, String token, String role) {
        JsonObject json = new JsonObject();
        json.addProperty("personID", personID);
        json.addProperty("tokenID", token);
        // The role name becomes a true flag on the person JSON, e.g. accessController or sponsor.
        json.addProperty(role, true);
        globalContents.setAuthenticatedUser(new Person(json));
    }

    private ScannerActivity scanner(ScannerActivity.TYPE type, int lectureID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("lectureID", lectureID);
        return open(ScannerActivity.class, intent);
    }

    private static void scan(ScannerActivity a, String code) {
        Result result = new Result();
        result.setContents(code);
        // Hands the result to the scanner the way the camera callback does, then calls idle()
        // before returning.
        a.handleResult(result);
        idle();
    }

    /** The row of a RecyclerView that shows the text. */
    private static View row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Climbs from the matched view to the ancestor that is a direct child of the RecyclerView,
        // which is the item view that takes clicks.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String text(Activity a, int id) {
        return TestSupport.text(a.findViewById(id));
    }

    /** The text on the activity's screen or in the newest dialog. */
    private static Condition shows(final Activity a, final String text) {
        return new Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Checks the activity's own views first, then the latest alert dialog, but only
                // while it is showing.
                return find(a.getWindow().getDecorView(), text) != null
                        || (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null);
            }
        };
    }

    /** An action of the server stand-in for event 2001, sent directly (as the access controller without params). */
    private static HttpURLConnection call(String action, String... params) throws Exception {
        // Every call targets event 2001 at the base URL taken from the inevent.server.url system
        // property; params are appended as given.
        StringBuilder url = new StringBuilder(System.getProperty("inevent.server.url"))
                .append("?action=").append(action).append("&eventID=2001");
        for (String p : params) {
            url.append('&').append(p);
        }
        // Without params, the access controller's token is added; callers that pass params must
        // include their own tokenID.
        if (params.length == 0) {
            url.append("&tokenID=tok-access");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setRequestMethod(action.startsWith("sponsor") ? "POST" : "GET");
        return c;
    }

    private static int status(String action, String... params) {
        try {
            // getResponseCode returns error statuses such as 400 or 404 as numbers instead of
            // throwing.
            return call(action, params).getResponseCode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject server(String action, String... params) {
        try {
            // getInputStream throws for an error status, so server() suits only calls expected to
            // succeed; any failure becomes an IllegalStateException.
            JsonObject o = new JsonParser().parse(new InputStreamReader(call(action, params).getInputStream(), "UTF-8")).getAsJsonObject();
            return o.has("self") ? o.getAsJsonObject("self") : o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event's check-in counts, read directly from the server stand-in. */
    private static JsonObject statistics() {
        return server("event.checkIn.find");
    }

    private static int presentCount() {
        return statistics().get("present").getAsInt();
    }

    private static List<String> presentIds() {
        List<String> ids = new ArrayList<>();
        // Ids are read as strings, so the tests compare with "103" rather than 103.
        for (JsonElement id : statistics().getAsJsonArray("ids")) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    /** The sponsor's lead on this person (sponsor.lead.create answers the existing one). */
    private static JsonObject lead(int personID) {
        return server("sponsor.lead.create", "tokenID=tok-rep", "personID=" + personID, "source=check");
    }
}
