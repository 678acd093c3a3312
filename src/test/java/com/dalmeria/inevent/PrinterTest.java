/*
 * Drives PrinterActivity and EmailPrinterActivity under Robolectric against a StubPrinter that
 * sits on the two ends of a shadow Bluetooth socket, and checks what reaches the printer after a
 * scan, a custom print or an email lookup. open() grants permissions, stores a staff user and
 * event 2001, enables the adapter, starts the StubPrinter on the socket's streams, and only then
 * builds the activity with the device extra. connected() goes on to wait for the handshake and the
 * stored event printer settings. The screen and printer fields are shared by the helpers and
 * tearDown, so every test must begin with open() or connected(), and assertions poll through
 * waitFor with Condition objects.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.stubprinter.StubPrinter;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.zbar.Result;

import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Badge printing with the printer stand-in on Robolectric's one RFCOMM socket. Event
 * 2001's printer is "qr s e": 1542x1350 labels, header mode 62x55. zbar is instrumented as in
 * AccessControlTest; NATIVE graphics, so that labels are real PNGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"me.dm7.barcodescanner.zbar", "net.sourceforge.zbar"})
public class PrinterTest {

    // Set by open(); tearDown dereferences it, so a test that never opens a screen would fail
    // there.
    private ActivityController<? extends PrinterActivity> screen;
    // Replaced on each open(); labels() and connected() read its counters of labels and
    // handshakes.
    private StubPrinter printer;

    @BeforeClass
    public static void server() {
        // Starts the server once for the class, ahead of every test that loads event settings or
        // attendees.
        TestServer.start();
    }

    /** Closes the screen, so that it leaves the bus and the printer. */
    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void scannedAttendeeGetsABadgeAndAReprintIsAskedFirst() throws Exception {
        // A scanned code prints as soon as the printer has taken the key and the event's printer
        // settings are stored.
        PrinterActivity a = connected(PrinterActivity.class);
        scan(a, "101");
        waitFor(labels(1));
        assertLabel();
        // Parses the first header the printer received as JSON and compares only its "mode"
        // member, so other header fields do not matter.
        assertEquals("{\"width\":62,\"height\":55}",
                new JsonParser().parse(printer.getHeaders().get(0)).getAsJsonObject().get("mode").toString());
        waitFor(dialogSays("Welcome, Ana Souza!"));

        // The dialog names the same attendee, so the second code is judged to be a reprint and
        // nothing prints until the staff confirm.
        scan(a, "101_1");
        waitFor(dialogSays("Ana Souza already has a badge."));
        assertEquals(1, printer.getLabels().size());
        // Confirming the reprint is what produces the second label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(labels(2));
    }

    @Test
    public void customLabelPrints() throws Exception {
        // The custom label dialog is reached from the options menu, not from a scan.
        shadowOf(connected(PrinterActivity.class)).clickMenuItem(R.id.action_custom_print);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_title)).setText("Guest speaker");
        ((EditText) dialog.findViewById(R.id.edit_qrcode)).setText("guest-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(labels(1));
        assertLabel();
    }

    /** A title of many short words is too long even with every word an initial. */
    @Test
    public void customLabelWithATitleOfManyWordsPrints() throws Exception {
        shadowOf(connected(PrinterActivity.class)).clickMenuItem(R.id.action_custom_print);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_title)).setText(
                "Our thanks to all of you who came to the summit and made it a day we will not forget at all");
        // No QR code is entered here, so the title alone must fit the label for a print to happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(labels(1));
    }

    @Test
    public void printerThatRefusesTheHandshakeLeavesTheScreenConnecting() throws Exception {
        // The printer is started with ANOTHER_KEY in place of StubPrinter.KEY, and the test
        // expects it to record no handshake.
        final String message = open(PrinterActivity.class, "ANOTHER_KEY").getString(R.string.progress_connecting_to_printer);
        // Captured before waiting, so that the condition can tell a retry's dialog apart from this
        // one.
        final Dialog first = ShadowDialog.getLatestDialog();
        // the first attempt's dialog closes and a new one says it is still connecting
        waitFor(new Condition() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Needs all three: the first dialog closed, a different dialog now showing, and
                // that dialog's message still the connecting text read through the ProgressDialog
                // shadow.
                return !first.isShowing() && d != first && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
            }
        });
        // A refused key never counts as a handshake.
        assertEquals(0, printer.getHandshakes());
    }

    @Test
    public void emailScreenPrintsTheBadgeOfAnAttendeeFoundByEmail() throws Exception {
        PrinterActivity a = connected(EmailPrinterActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutEmailPrinting).getVisibility());
        EditText email = (EditText) a.findViewById(R.id.editEmail);
        // The first click, with the field empty, must give the empty-email snackbar and no print.
        a.findViewById(R.id.buttonPrint).performClick();
        waitFor(shows(a, a.getString(R.string.snackbar_text_email_empty)));
        email.setText("nobody@example.com");
        a.findViewById(R.id.buttonPrint).performClick();
        waitFor(shows(a, a.getString(R.string.snackbar_text_email_unknown)));
        email.setText("bruno@example.com");
        a.findViewById(R.id.buttonPrint).performClick();
        waitFor(dialogSays("Welcome, Bruno Lima!"));
        // Only the known address printed, so exactly one label reached the printer.
        assertEquals(1, printer.getLabels().size());
    }

    /** The staff's scanner screen, on a printer that wants this key. */
    private PrinterActivity open(Class<? extends PrinterActivity> type, String key) throws Exception {
        // Granted before the activity is built, so the screen's permission checks pass during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GlobalContents contents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        // Staff user 110, whose token the server calls are expected to carry.
        contents.setAuthenticatedUser(new Gson().fromJson("{\"personID\":110,\"tokenID\":\"tok-staff\"}", Person.class));
        contents.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001}", Event.class));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The StubPrinter reads what the app writes through the output sink and answers through
        // the input feeder.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        printer = new StubPrinter(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), key);
        // Started before the activity exists, so it is already answering when the screen connects.
        printer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("device", device);
        // setup() takes the activity through create, start, resume and visible in one call.
        screen = Robolectric.buildActivity(type, intent).setup();
        return screen.get();
    }

    /** Once the printer took the key and the event's printer settings came. */
    private PrinterActivity connected(Class<? extends PrinterActivity> type) throws Exception {
        PrinterActivity a = open(type, StubPrinter.KEY);
        waitFor(new Condition() {
            public boolean holds() {
                // Needs exactly one handshake and event printer settings readable from the
                // database; only then can a scan print.
                return printer.getHandshakes() == 1 && EventPrinter.fromBD(RuntimeEnvironment.getApplication()) != null;
            }
        });
        return a;
    }

    private static void scan(PrinterActivity a, String code) {
        // A zbar Result is built by hand and passed to handleResult, as the camera scanner would
        // pass it.
        Result result = new Result();
        result.setContents(code);
        a.handleResult(result);
    }

    private void assertLabel() throws Exception {
        // ImageIO.read returns null for bytes no reader can decode, so a label that is not a real
        // image fails here on getWidth.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(printer.getLastLabel()));
        assertEquals(1542, image.getWidth());
        assertEquals(1350, image.getHeight());
    }

    private Condition labels(final int count) {
        return new Condition() {
            public boolean holds() {
                // At least, not exactly, so extra labels do not make the wait hang.
                return printer.getLabels().size() >= count;
            }
        };
    }

    private static Condition dialogSays(final String text) {
        return new Condition() {
            public boolean holds() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Null-safe: no alert dialog yet, or one without the welcome view, reads as not
                // yet shown.
                TextView t = d == null ? null : (TextView) d.findViewById(R.id.welcome);
                return t != null && text.equals(t.getText().toString());
            }
        };
    }
}
