package com.dalmeria.inevent;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;

import org.greenrobot.eventbus.EventBus;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Proximity check-in station for staff: a Bluetooth LE scan picks up the attendees whose phones
 * publish their check-in (BTCheckInHelper: manufacturer data, int eventID then int personID), and
 * each one of the current event is checked in once through CheckInOutService.
 */
public class CheckInActivity extends ToolbarActivity {

    private static final int SCAN_PERMISSION_REQ_CODE = 17;

    private Person user;
    private Event event;
    private final Set<Integer> seen = new HashSet<>();
    private ArrayAdapter<String> names;
    private TextView textStatus;
    private TextView textCount;
    private ScanCallback scanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_check_in_at_event);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        if (user == null || event == null) {
            finish();
            return;
        }

        textStatus = (TextView) findViewById(R.id.textStatus);
        textCount = (TextView) findViewById(R.id.textCount);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listView)).setAdapter(names);
        showCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (user == null || event == null) {
            return;
        }
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, SCAN_PERMISSION_REQ_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SCAN_PERMISSION_REQ_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            textStatus.setText(R.string.all_permissions_denied);
        }
    }

    @TargetApi(21)
    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter != null && adapter.isEnabled())
                ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            textStatus.setText(R.string.check_in_station_no_bluetooth);
            return;
        }
        if (scanCallback != null) {
            return;
        }
        textStatus.setText(R.string.check_in_station_text);
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onAdvertisement(result.getScanRecord());
            }
        };
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(BTCheckInHelper.MANUFACTURER_ID, new byte[0])
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        } catch (SecurityException e) {
            scanCallback = null;
            textStatus.setText(R.string.all_permissions_denied);
        }
    }

    @TargetApi(21)
    private void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback != null && adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            try {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        scanCallback = null;
    }

    /**
     * A person of this event seen for the first time is checked in; others are ignored.
     */
    @TargetApi(21)
    void onAdvertisement(ScanRecord record) {
        byte[] payload = record == null ? null : record.getManufacturerSpecificData(BTCheckInHelper.MANUFACTURER_ID);
        if (payload == null || payload.length < BTCheckInHelper.PAYLOAD_SIZE) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int eventID = buffer.getInt();
        int personID = buffer.getInt();
        if (eventID != event.getEventID() || !seen.add(personID)) {
            return;
        }
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(),
                eventID, personID, String.valueOf(new Date().getTime() / 1000)));
        names.add(nameOf(personID));
        showCount();
    }

    private String nameOf(int personID) {
        try {
            Person p = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
            if (p != null && p.getName() != null) {
                return p.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "#" + personID;
    }

    private void showCount() {
        textCount.setText(String.format(getString(R.string.check_in_station_count), seen.size()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
