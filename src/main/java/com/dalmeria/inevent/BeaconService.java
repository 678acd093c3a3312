package com.dalmeria.inevent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BLE;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.EventBeaconService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Scans BLE and WiFi for the current event's beacons, registers each once it is within its range,
 * shows a notification, and stops itself when all are registered.
 */
public class BeaconService extends Service {
    public static final String TAG = "BeaconS";

    private static final int SCAN_TIME = 500; // 0.5 seconds
    private static final int PAUSE_TIME = 500; // 0.5 seconds

    private List<Beacon> beaconList = new ArrayList<>();

    private Person user;
    private Event event;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private Handler handler;
    private WifiManager wifiManager;
    private WifiBroadcastReceiver wifiReceiver = null;
    // Set when Bluetooth came on after this service's enable prompt; only then is it turned off
    // again once every beacon is received.
    private boolean bluetoothTurnedOn = false;

    /**
     * Unregistering fails when the receiver was never registered; that is ignored so stopSelf
     * always runs.
     */
    public void finish() {
        try {
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
            }
        } catch (Exception ignore) {}

        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed to receive the beacon list; undone in onDestroy.
        EventBusHelper.register(EventBus.getDefault(), this);

        handler = new Handler();
        // LE scanning needs API 18; below that the callback stays null and only WiFi is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        BLE.IBeacon ibeacon = BLE.parse(scanRecord);
                        // Only beacons with the event UUID count; a beacon matches by minor and
                        // only when the distance estimated from RSSI is below its range.
                        if (ibeacon != null && ibeacon.isInEventUUID()) {
                            for (Beacon b : beaconList) {
                                if (b.getiBeaconMinor() == ibeacon.minor && !b.isRegistered() && BLE.getDistance(rssi) < b.getRange()) {
                                    Log.d(TAG, "BLE: Minor=" + ibeacon.minor + "; RSSI=" + rssi + " (" + BLE.getDistance(rssi) + ")");

                                    setMessageReceived(b);
                                }
                            }
                        }
                    }
                };
        }

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiReceiver == null) {
            wifiReceiver = new WifiBroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    final List<ScanResult> results = wifiManager.getScanResults();
                    for (ScanResult ap : results) {
                        for (Beacon b : beaconList) {
                            if (b.equalsWifiMac(ap.BSSID) && !b.isRegistered() && BLE.getDistanceWifi(ap.level) < b.getRange()) {
                                Log.d(TAG, "WiFi: Minor=" + b.getiBeaconMinor() + "; RSSI=" + ap.level + " (" + BLE.getDistanceWifi(ap.level) + ")");
                                setMessageReceived(b);
                            }
                        }
                    }

                    // Each result batch either ends the service or schedules the next scan, so
                    // WiFi scanning loops until every beacon is registered.
                    if (allMessagesReceived()) {
                        Log.d(TAG, "All Messages Received! Finishing...");
                        finish();
                    } else {
                        startWifiScan();
                    }
                }
            };

        }
        // The receiver is registered once the beacons are loaded (onBeaconListLoaded).

        loadBeacons();

        Log.d(TAG, "onCreate end");
    }

    /**
     * Scan nearby WiFi devices
     */
    private void startWifiScan() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Results arrive through wifiReceiver, which schedules the next scan.
                wifiManager.startScan();
            }
        }, PAUSE_TIME);
    }

    /**
     * Scan for BLE devices
     */
    private void startBleScan() {
        // Alternates between scanning and pausing until all beacons are received.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            // Starts true so the first run, SCAN_TIME after the scan started below, stops that
            // scan; runs then alternate 500 ms pause and 500 ms scan.
            boolean stop = true;
            int tries = 0;

            @Override
            public void run() {
                if (allMessagesReceived()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }

                    if (bluetoothTurnedOn && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                    }

                    Log.d(TAG, "All Messages Received! Finishing...");
                    finish();
                } else {
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        tries++;
                    }

                    if (stop) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        handler.postDelayed(this, PAUSE_TIME);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                        }
                        handler.postDelayed(this, SCAN_TIME);
                    }

                    stop = !stop;
                }
            }
        }, SCAN_TIME);

        // The first scan starts at once; the runnable above ends it after SCAN_TIME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Request activation of Bluetooth or, if it's already open, scan it
     */
    private void requestPermission() {
        // Without LE hardware or below API 18, only WiFi scanning runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                startBleScan();
            } else if (!ContentHelper.isIgnoreBluetooth(this)) {
                handler.post(new Runnable() {
                    // Belongs to this one runnable: the first run shows the enable prompt and
                    // checks again 10 s later; if Bluetooth is still off then, the ignore flag
                    // stops all later prompts.
                    private boolean requested = false;

                    @Override
                    public void run() {
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            bluetoothTurnedOn = requested;
                            startBleScan();
                        } else {
                            if (requested) {
                                // Already asked once, ignore bluetooth from now on
                                ContentHelper.setIgnoreBluetooth(getApplicationContext());
                            } else {
                                // Request activation of bluetooth
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // NEW_TASK is needed to start an activity from a Service context.
                                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(enableBtIntent);

                                handler.postDelayed(this, 10000);

                                requested = true;
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service it is recreated, so onCreate loads the beacons again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives the loaded beacons, or retries if loading failed
     *
     * @param ev Event data
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeaconListLoaded(EventBeaconService.BeaconsEventLoaded ev) {
        // A null response means loading failed; retries every 10 s with no limit.
        if (ev.jsonResponse == null) {
            retryLoadBeacons();
        } else {
            // Replaces the whole list, so registered flags held by any earlier list no longer
            // count.
            this.beaconList = ev.jsonResponse;

            requestPermission();
            wifiReceiver.register(this);
            startWifiScan();
        }
    }

    /**
     * Requests the beacons of the current event, or finishes if there is no user or event
     */
    private void loadBeacons() {
        // User and event are fetched once and kept; no authenticated user or event stops the
        // service.
        if (user == null || event == null) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            user = globalContents.getAuthenticatedUser();
            event = globalContents.getCurrentEvent();
        }

        if (user == null || event == null) {
            finish();
        } else {
            EventBus.getDefault().post(new EventBeaconService.LoadBeaconsEvent(user.getTokenID(), event.getEventID()));
        }
    }

    /**
     * If beacon has not been scanned, mark it as received and send notification
     *
     * @param beacon Beacon that has been scanned
     */
    private void setMessageReceived(Beacon beacon) {
        // Both the BLE and the WiFi path can match the same beacon; this guard keeps registration
        // and notification to once per beacon.
        if (!beacon.isRegistered()) {
            beacon.setRegistered(true);

            sendBeaconNotification(beacon);
        }
    }

    /**
     * Indicates whether all required beacons have been scanned
     *
     * @return If all beacons have been scanned
     */
    private boolean allMessagesReceived() {
        // An empty list counts as all received, so the service finishes after the first WiFi
        // result or BLE cycle.
        for (Beacon b : beaconList) {
            if (!b.isRegistered()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Software retry to load beacons
     */
    private void retryLoadBeacons() {
        // Normally created in onCreate; created here if still missing.
        if (handler == null) {
            handler = new Handler();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBeacons();
            }
        }, 10000); // Tries again after 10 seconds
    }

    /**
     * Sends notification with the beacon's message received
     */
    private void sendBeaconNotification(Beacon beacon) {
        Log.d(TAG, "sendBeaconNotification");

        // Mark as received
        EventBus.getDefault().post(new EventBeaconService.RegisterBeaconEvent(user.getTokenID(), beacon.getBeaconActionID()));

        // Execute notification
        int requestID = (int) System.currentTimeMillis();
        int iconRefID = R.drawable.ic_stat_name;

        Intent notificationIntent = new Intent(getApplicationContext(), EventActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("DIALOG_EXTRA", true);
        notificationIntent.putExtra("DIALOG_EXTRA_MSG", beacon.getExtra(user));

        // Each notification gets its own request code, so each opens with its own message.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n  = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(beacon.getExtra(user))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beacon.getExtra(user)))
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.beacon_message))
                .build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(requestID, n);
    }

    /**
     * Abstract class for receiving WiFi scan results
     */
    public abstract class WifiBroadcastReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;

        /**
         * The flag is set before the attempt, so a failed registration is not retried;
         * unregistering first drops any earlier registration of this receiver, and the exception
         * when there is none is ignored.
         */
        public void register(Context context) {
            if (!isRegistered) {
                isRegistered = true;

                // Attempt to register
                try {
                    Log.d(TAG, "Unregistering receiver");
                    context.unregisterReceiver(this);
                } catch (Exception ignore) {}
                try {
                    context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                } catch (Exception ignore) {}
            }
        }
    }
}
