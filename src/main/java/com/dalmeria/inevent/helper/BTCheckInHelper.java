package com.dalmeria.inevent.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Proximity check-in, attendee side: a Bluetooth LE advertisement that says "this person is at this
 * event", for the staff's check-in station to pick up.
 *
 * Format: manufacturer-specific data under MANUFACTURER_ID, PAYLOAD_SIZE bytes, big-endian
 * int eventID then int personID.
 */
public class BTCheckInHelper {

    /** 0xFFFF is the Bluetooth SIG id reserved for tests and internal use. */
    public static final int MANUFACTURER_ID = 0xFFFF;
    public static final int PAYLOAD_SIZE = 8;

    private static BTCheckInHelper instance;

    private final Context context;
    /** The payload being advertised, or null. */
    private byte[] published;
    private AdvertiseCallback advertiseCallback;

    private BTCheckInHelper(Context context) {
        this.context = context;
    }

    public static synchronized BTCheckInHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new BTCheckInHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * True for a signed-in attendee (not staff at the door) in an event, on a device whose
     * Bluetooth is on and can advertise, when the company uses proximity check-in.
     */
    public boolean isElegibleToPublishCheckIn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();
        if (user == null || event == null || user.isAccessController() || ContentHelper.isAccessController(context)) {
            return false;
        }
        if (!GlobalContents.getCompanyTool(context).isProximity()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && adapter.isMultipleAdvertisementSupported();
    }

    /**
     * Advertises the signed-in person at the current event; an advertisement of another event or
     * person is stopped first.
     */
    @TargetApi(21)
    public void startPublishing() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (user == null || event == null || adapter == null) {
            return;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return;
        }

        byte[] payload = ByteBuffer.allocate(PAYLOAD_SIZE)
                .putInt(event.getEventID())
                .putInt(user.getPersonID())
                .array();
        if (Arrays.equals(payload, published)) {
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, payload)
                .build();
        if (published != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                published = null;
            }
        };
        try {
            advertiser.startAdvertising(settings, data, advertiseCallback);
            published = payload;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
