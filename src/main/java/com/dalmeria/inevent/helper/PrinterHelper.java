/*
 * Drives a label printer over a Bluetooth RFCOMM link using a small JSON exchange. The constructor
 * reads the stored printer settings, registers on the default EventBus and posts a load request.
 * onLoadEventPrinter then replaces those settings on the main thread with the loaded ones. connect
 * opens the socket and sends the key, after which print sends a JSON header, waits for "ok",
 * streams the image file and reads a final status. All reads share one buffer, and close releases
 * both the socket and the bus registration.
 */
package com.dalmeria.inevent.helper;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelper {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord; the printer must advertise a
     * record with this exact value.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Sent as the first bytes after connecting; connect returns true only if the reply's status is
     * "ok".
     */
    private static final String key = "PRINTER_KEY_PLACEHOLDER";
    private Person user;
    private Event event;
    public interface OnDisconnect {
        void onDisconnect();
    }

    /**
     * The settings read here may be replaced later by onLoadEventPrinter. A print issued right
     * after construction uses the stored settings, or the placeholder chosen in print when there
     * are none.
     */
    public PrinterHelper(String mac, Context context) {
        this.mac = mac;
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        doLoadEventPrinter(context);
    }

    private String mac;
    private BluetoothSocket btsocket;
    /**
     * Shared by readStatus and the image copy in print. Each read or chunk is at most 1024 bytes,
     * so a longer status reply is cut and then fails to parse, giving null.
     */
    private byte[] buffer = new byte[1024];
    private OnDisconnect onDisconnect;
    private EventPrinter eventPrinter;
    private Handler handler;
    private ProgressDialog progressDialog;

    /**
     * getRemoteDevice runs before the try, so a malformed mac throws to the caller instead of
     * returning false. Any exception inside the try, including a refused connection, is printed
     * and gives false.
     */
    public boolean connect(Context context) {

        boolean result = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device  = mBluetoothAdapter.getRemoteDevice(this.mac);
        try {
            // A retry or reconnect closes the socket it replaces.
            if (btsocket != null) btsocket.close();
            btsocket = device.createRfcommSocketToServiceRecord(uuid);
            btsocket.connect();
            if (btsocket.isConnected()) {
                OutputStream os = btsocket.getOutputStream();
                InputStream is = btsocket.getInputStream();
                // Handshake: the printer answers with {"status":"ok"} when the key is accepted
                os.write(key.getBytes(), 0, key.length());

                String status = readStatus(is);
                if (status != null && status.equals("ok")) {
                    result = true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the "status" field of the printer's reply, or null on a parse failure or when the
     * field is absent; a failed read throws. It shares buffer with print(), so calls must not overlap.
     */
    private String readStatus(InputStream is) throws IOException {
        String status = null;
        try {
            // One read takes whatever has arrived so far. A read of -1 at end of stream makes the
            // String constructor throw, which the generic catch turns into a null result.
            int respBytes = is.read(buffer);
            String rawResp = new String(buffer, 0, respBytes, Charset.forName("UTF-8"));
            Log.d("RAW RESP", rawResp);

            JsonElement jsonResp = new JsonParser().parse(rawResp);
            // A reply without a status field makes get return null and getAsString throw; a reply
            // that is not an object throws in getAsJsonObject. Both end in null.
            status = jsonResp.getAsJsonObject().get("status").getAsString();

        } catch (IOException e1) {
            throw e1; // a link dropped during a read reaches print's onDisconnect
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return status;
    }

    /**
     * Renders the person's label with the current settings and prints it in the settings' own
     * mode; a null image from build skips printing.
     */
    public void printPerson(Person person, Context context) {
        LabelBuilder labelBuilder = new LabelBuilder(eventPrinter);
        File image = labelBuilder.build(context, person);
        if (image != null) print(image, null);
    }

    public LabelBuilder getLabelBuilder() {
        // Falls back to the placeholder without storing it, so eventPrinter stays as it was.
        return new LabelBuilder(eventPrinter != null ? eventPrinter : EventPrinter.placeholder());
    }

    public void print(File image) {
        print(image, null);
    }

    /**
     * preMode, when not null, overrides the settings' type for choosing the label size. Needs a
     * socket from a successful connect. An IOException during the exchange calls the disconnect
     * listener if one is set, while a refused status is only logged.
     */
    public void print(File image, String preMode) {

        // The placeholder is kept in eventPrinter, so later prints and getLabelBuilder reuse it
        // until onLoadEventPrinter replaces it.
        if (eventPrinter == null) {
            eventPrinter = EventPrinter.placeholder();
        }
        String mode = eventPrinter.getType();
        try {
            if (preMode != null)
                mode = preMode;

            OutputStream os = btsocket.getOutputStream();
            InputStream is = btsocket.getInputStream();

            JsonObject jout = new JsonObject();
            // The header carries the file's byte length, which the copy loop below then sends in
            // full.
            jout.addProperty("size", image.length());

            JsonObject currentMode = new JsonObject();
            // Checks run in order, so a type holding both "qr" and "e" gets the 55 height. For
            // example "qr" gives 62 by 55, any other type containing "e" gives 62 by 28, and the
            // rest get 62 by 20.
            if (mode.contains("qr")) {
                currentMode.addProperty("width", 62);
                currentMode.addProperty("height", 55);
            } else if (mode.contains("e")) {
                currentMode.addProperty("width", 62);
                currentMode.addProperty("height", 28);
            } else {
                currentMode.addProperty("width", 62);
                currentMode.addProperty("height", 20);
            }


            Log.d("Mode", currentMode.toString());

            jout.add("mode", currentMode);
            // Every header also lists all three sizes from buildModes, not just the chosen one.
            jout.add("modes", buildModes());


            String sout = jout.toString();

            os.write(sout.getBytes(), 0, sout.length());

            int read = 0;
            // Image bytes go out only after the printer accepts the header with "ok".
            String status = readStatus(is);
            if (status != null && status.equals("ok")) {
                FileInputStream fis = new FileInputStream(image);
                int n = 0;

                try {
                    os.flush();
                    // Copies the file through the shared buffer in chunks of up to 1024 bytes, and
                    // read ends as the total sent; for example a 2500-byte file goes as 1024, 1024
                    // and 452.
                    while(n != -1) {
                        n = fis.read(buffer, 0, 1024);
                        if (n != -1) {
                            os.write(buffer, 0, n);
                            read += n;
                        }
                    }
                    os.flush();
                } finally {
                    fis.close();
                }

                Log.d("Success", "Finished image transfer with " + read);
            } else {
                Log.d("Error", "Error??");
            }

            // The final status is read even when the header was refused, so this read blocks until
            // the printer sends a further reply.
            String statusFinish = readStatus(is);
            if (statusFinish != null && statusFinish.equals("ok")) {
                Log.d("Success", "Printed!");
            } else {
                Log.d("Error", "Not Printed!");
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (onDisconnect != null) {
                onDisconnect.onDisconnect();
            }
        }
    }

    /**
     * Works before connect, since a null socket is skipped. A failure while closing is only
     * printed, and the bus unregister still runs.
     */
    public void close() {
        if (btsocket != null) {
            try {
                btsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        EventBusHelper.unregister(EventBus.getDefault(), this); // registered in the constructor
    }

    /**
     * The same three sizes that print chooses from, all 62 wide, listed with heights 55, 20 and
     * then 28.
     */
    private JsonArray buildModes() {
        JsonArray modes = new JsonArray();
        JsonObject mode1 = new JsonObject();
        mode1.addProperty("width", 62);
        mode1.addProperty("height", 55);
        modes.add(mode1);

        JsonObject mode2 = new JsonObject();
        mode2.addProperty("width", 62);
        mode2.addProperty("height", 20);
        modes.add(mode2);

        JsonObject mode3 = new JsonObject();
        mode3.addProperty("width", 62);
        mode3.addProperty("height", 28);
        modes.add(mode3);

        return modes;
    }

    public OnDisconnect getOnDisconnectListener() {
        return onDisconnect;
    }

    public void setOnDisconnectListener(OnDisconnect onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    /**
     * Registration comes before the post, so a reply posted in response reaches
     * onLoadEventPrinter.
     */
    private void doLoadEventPrinter(Context context) {
        EventBusHelper.register(EventBus.getDefault(), this);
        eventPrinter = EventPrinter.fromBD(context);
        EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded ev) {
        // An empty response keeps the settings held, or else takes the placeholder, which is not
        // stored. A real one is saved so the next fromBD returns it.
        if (ev.response.body() == null) {
            if (eventPrinter == null) eventPrinter = EventPrinter.placeholder();
        } else {
            eventPrinter = ev.response.body();
            eventPrinter.saveToBD(progressDialog.getContext());
        }
        // Runs in both branches, so the dialog is dismissed once any reply to the load request
        // arrives.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
