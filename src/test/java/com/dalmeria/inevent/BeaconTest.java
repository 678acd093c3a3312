/*
 * Runs BeaconService under Robolectric as person 102 at event 2001 and feeds it iBeacon frames
 * through the scan callback it registered. Frames with a foreign UUID or too weak a signal must be
 * ignored. An in-range event beacon must raise one notification that opens EventActivity with a
 * welcome dialog, and it must be recorded on the server. The service must then stop itself without
 * turning Bluetooth off.
 */
package com.dalmeria.inevent;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BLE;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event beacons against the server stand-in: event 2001 has beacon minor 11 (range 3 m,
 * not met by Bruno) and minor 12 (already met by Bruno). Frames reach BeaconService through the
 * LeScanCallback it hands the adapter, called as the adapter would call it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    @BeforeClass
    public static void server() {
        TestServer.fresh();
    }

    @Test
    public void eventBeaconInRangeIsRegisteredAndNotifiedThenTheServiceStopsLeavingTheUsersBluetoothOn() {
        Context app = RuntimeEnvironment.getApplication();
        GlobalContents contents = GlobalContents.getGlobalContents(app);
        // Person 102 signs in with its own token, which registeredOnServer also uses.
        contents.setAuthenticatedUser(new Gson().fromJson("{\"personID\":102,\"tokenID\":\"tok-bruno\"}", Person.class));
        contents.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001,\"name\":\"Dalmeria Summit\"}", Event.class));
        // Bluetooth LE support and an enabled adapter are set up before the service is created;
        // the final isEnabled check relies on the adapter being on beforehand.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
        bluetooth.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

        ServiceController<BeaconService> controller = Robolectric.buildService(BeaconService.class).create();
        final BeaconService service = controller.get();
        // Scanning begins after create(), so the test waits until a callback is registered and
        // then takes the single one.
        waitFor(new Condition() {
            public boolean holds() {
                return !bluetooth.getLeScanCallbacks().isEmpty();
            }
        });
        BluetoothAdapter.LeScanCallback scan = bluetooth.getSingleLeScanCallback();
        // another UUID with the same minor, and the event's beacon too far away (11 m), are ignored
        scan.onLeScan(device, -60, frame(UUID.randomUUID().toString(), 11));
        scan.onLeScan(device, -80, frame(BLE.EVENT_UUID, 11));
        // Neither ignored frame may raise a notification or stop the service.
        assertTrue(notifications().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The same beacon at -60 instead of -80 counts as in range, and exactly one notification
        // follows.
        scan.onLeScan(device, -60, frame(BLE.EVENT_UUID, 11));
        assertEquals(1, notifications().size());
        // The notification's PendingIntent must open EventActivity with the dialog flag and the
        // beacon's welcome message.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("DIALOG_EXTRA", false));
        assertEquals("Welcome to the Main Hall!", open.getStringExtra("DIALOG_EXTRA_MSG"));
        // Registration on the server is polled through event.beacon.find rather than asserted at
        // once.
        waitFor(new Condition() {
            public boolean holds() {
                return registeredOnServer(11);
            }
        });
        // minor 12 was met before, so every beacon is registered now
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        assertTrue(adapter.isEnabled()); // the user had it on before the service started
        controller.destroy(); // as Android does once it stopped: it leaves the bus
    }

    /** An advertisement with one iBeacon frame: flags, then Apple's manufacturer data. */
    private static byte[] frame(String uuid, int minor) {
        // Thirty bytes: nine header bytes, the UUID as two longs, a fixed 1 and then the minor as
        // shorts, and one last byte. ByteBuffer's default big-endian order writes each value high
        // byte first.
        UUID u = UUID.fromString(uuid);
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59).array();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads every notification posted so far through the shadow manager.
        return shadowOf(manager).getAllNotifications();
    }

    /** Whether event.beacon.find marks Bruno as having met the beacon. */
    private static boolean registeredOnServer(int minor) {
        try {
            URL url = new URL(System.getProperty("inevent.server.url") + "?action=event.beacon.find&eventID=2001&tokenID=tok-bruno");
            // Looks for the entry with the matching iBeaconMinor and returns its registered flag;
            // a minor that is not listed counts as not registered.
            for (JsonElement b : new JsonParser().parse(new InputStreamReader(url.openStream(), "UTF-8")).getAsJsonArray()) {
                if (b.getAsJsonObject().get("iBeaconMinor").getAsInt() == minor) {
                    return b.getAsJsonObject().get("registered").getAsBoolean();
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
