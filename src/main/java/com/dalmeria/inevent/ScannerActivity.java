/*
 * Runs a camera screen that reads codes with a ZBar scanner view and acts on each one according to
 * a mode (TYPE) taken from the launching intent or from saved state. Each code is split on
 * underscores, and its first part is a person id: some modes hand that id back to the caller,
 * others look the person up and post a check-in, check-out or sponsor lead, BADGE_PRINT prints
 * through a Bluetooth printer, and LOGIN verifies a token and an event. Work goes out as EventBus
 * events posted to services, and replies come back through the @Subscribe methods, so the screen
 * must be registered on the bus before it posts. After each result the scanner waits, and every
 * dialog or error path calls resumeCameraPreview to scan again. Fields such as type, lecture,
 * progressDialog, checkedIn and the sign-in flags carry state between the posting methods and the
 * subscribers.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SponsorService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScannerActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler, ActionPermission {
    /**
     * Values of the second underscore-separated field of a code scanned in BADGE_PRINT mode;
     * SOURCE_ALREADY_PRINTED makes handleQRCode ask before printing again instead of printing at
     * once.
     */
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_ALREADY_PRINTED = 1;
    public static final String TAG = "ScannerActivity";
    /**
     * Request code under which the camera and storage permission callbacks are registered with,
     * and looked up from, the PermissionsManager in onResume.
     */
    public static final int QRCODE_REQ_CODE = 0;
    private ZBarScannerView mScannerView;
    private GlobalContents globalContents;
    private Person user;
    private Event event;
    private Lecture lecture;
    private ProgressDialog progressDialog;
    /**
     * Returned by getPermissionManager and fed by onRequestPermissionsResult, so both sides use
     * the same instance.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();
    /**
     * -1 until the first badge scan; handleResult sets it from the code and handleQRCode and
     * printBadge's caller read it for the same person.
     */
    private int lastSource = -1;
    /**
     * Ids from the latest check-in/out reply; null until the first success, and while null
     * isCheckInAllowed lets every person through.
     */
    private JsonArray checkedIn;
    public static final int REAR_CAMERA = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int FRONTAL_CAMERA = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Starts on the rear camera; BADGE_PRINT switches to the front one in onCreate and the
     * switch-camera menu item toggles it.
     */
    private int cameraType = REAR_CAMERA;
    /**
     * Created lazily inside runOnUiThread in connectPrinter, so it is bound to the main looper and
     * reused for every retry.
     */
    private Handler handler;
    private PrinterHelper printerHelper;

    /**
     * Scanner modes with integer ids. BADGE_PRINT and BADGE_PRINT_EMAIL share id 2, so parseId(2)
     * returns BADGE_PRINT, the first match in declaration order.
     */
    public enum TYPE{
        SECTION_HEADER(-1),
        SPONSOR(1),
        BADGE_PRINT(2),
        BADGE_PRINT_EMAIL(2),
        CHECK_IN_ACTIVITY(3),
        CHECK_OUT_ACTIVITY(4),
        CHECK_IN_EVENT(5),
        CHECK_OUT_EVENT(6),
        GENERIC(7),
        ACCESS_CONTROL(8),
        LOGIN(9),
        LOGOUT(10);

        private Integer id;

        TYPE(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }

        /**
         * Linear search over all modes; an unknown id, and also null (equals(null) is false),
         * gives GENERIC, e.g. parseId(42) returns GENERIC.
         */
        public static TYPE parseId(Integer id) {
            for (TYPE t : TYPE.values()) {
                if (t.getId().equals(id)) {
                    return t;
                }
            }
            return GENERIC;
        }
    }

    /**
     * Default mode; onCreate replaces it from saved state or intent extras before anything reads
     * it.
     */
    private TYPE type = TYPE.GENERIC;
    private BluetoothDevice device;

    /**
     * In BADGE_PRINT mode back does nothing, so the screen stays open; the up arrow is also hidden
     * in that mode (onCreate) and the home item routes here too.
     */
    @Override
    public void onBackPressed() {
        if(type != TYPE.BADGE_PRINT) {
            super.onBackPressed();
            GlobalContents.slideTransitionFinish(this);
        }
    }

    /**
     * Returns true only for the home item; the switch item flips between front and rear camera and
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.action_switch) {
            if (cameraType == FRONTAL_CAMERA) {
                cameraType = REAR_CAMERA;
            } else {
                cameraType = FRONTAL_CAMERA;
            }
            // The camera is stopped first and the new one started 250 ms later from a posted
            // runnable, not in the same call.
            mScannerView.stopCamera();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(cameraType);
                }
            }, 250);

            return false;
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // The view must exist before onResume, which sets its result handler and starts the
        // camera.
        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);

        // The authenticated user and current event supply the token and event id for every service
        // event this screen posts.
        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // Registered here as well as in onResume, so the EventConnectPrinter posted later in
        // onCreate already has its subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Before Jelly Bean the window fullscreen flag is used; from Jelly Bean on, both the
        // status bar and navigation bar are hidden through system UI flags.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Saved state, written by onSaveInstanceState, takes priority over the intent; lectureID
        // stays -1 when neither supplies one.
        int lectureID = -1;
        if(savedInstanceState != null) {
            lectureID = savedInstanceState.getInt("lectureID", -1);
            try {
                // A stored value that is not a TYPE fails the cast and falls back to GENERIC.
                type = (TYPE) savedInstanceState.getSerializable("type");
            }
            catch (Exception e){
                type = TYPE.GENERIC;
            }

            device = savedInstanceState.getParcelable("device");
        }
        else {
            // The launching intent is expected to carry extras; the same three keys are read as
            // from saved state.
            lectureID = getIntent().getExtras().getInt("lectureID", -1);
            try {
                type = (TYPE) getIntent().getExtras().getSerializable("type");
            }
            catch (Exception e){
                type = TYPE.GENERIC;
            }

            device = getIntent().getExtras().getParcelable("device");
        }
        getSupportActionBar().setTitle(R.string.scanner);
        // E-mail badge printing is handed off to EmailPrinterActivity with the same device, and
        // the rest of onCreate is skipped.
        if(type == TYPE.BADGE_PRINT_EMAIL) {
            Intent badgePrint = new Intent(this, EmailPrinterActivity.class);
            badgePrint.putExtra("device", device);
            startActivity(badgePrint);
            finish();
            return;
        }
        else if(type != TYPE.GENERIC && type != TYPE.SPONSOR && type != TYPE.LOGIN) {
            // Check-in/out and badge print modes pre-cache the event's people when UpdateManager
            // reports the key older than 120 minutes; the reply is toasted by onPeopleList.
            if(UpdateManager.shouldUpdate("networking/people-pre-cache", this, 120 * 60 * 1000L)) { // 120 minutes, in ms
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_pre_cache_started);
                EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0));
            }
        }

        // Hidden in BADGE_PRINT to match onBackPressed, which ignores back in that mode.
        if(type != TYPE.BADGE_PRINT)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Activity check-in/out needs a lecture from the local database; a -1 id, a query error
        // and a missing row all show the same toast and close the screen.
        if(type == TYPE.CHECK_IN_ACTIVITY || type == TYPE.CHECK_OUT_ACTIVITY) {
            if (lectureID == -1) {
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            try {
                lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
            } catch (SQLException e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            if (lecture == null) {
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }
        }

        // Activity titles format the lecture name in, which is non-null here because the check
        // above closed the screen otherwise.
        if(type == TYPE.CHECK_IN_EVENT)
            getSupportActionBar().setTitle(R.string.title_check_in_at_event);
        else if(type == TYPE.CHECK_OUT_EVENT)
            getSupportActionBar().setTitle(R.string.title_check_out_at_event);
        else if(type == TYPE.CHECK_IN_ACTIVITY)
            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));
        else if(type == TYPE.CHECK_OUT_ACTIVITY)
            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));
        else if(type == TYPE.BADGE_PRINT) {
            // Badge printing scans with the front camera and needs both a paired device and API 18
            // or newer; otherwise a snackbar is shown and the screen finishes.
            cameraType = FRONTAL_CAMERA;

            if (device == null) {
                SnackbarHelper.make(mScannerView, R.string.snackbar_text_device_too_old);
                finish();
            } else {
                // The connection attempt runs in connectPrinter on a bus thread, while a progress
                // dialog that touches outside cannot close stays up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    printerHelper = new PrinterHelper(device.getAddress(), this);
                    EventBus.getDefault().post(new EventConnectPrinter());

                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                } else {
                    SnackbarHelper.make(mScannerView, R.string.snackbar_text_device_too_old);
                    finish();
                }
            }
        }
        else if(type == TYPE.LOGIN) {
            getSupportActionBar().setTitle(R.string.SignIn);
        }
        // No result is set by default. handleResult sets 112 with the scanned code, and a
        // permission denial sets 1112.
    }

    /**
     * Runs on an EventBus async thread, so the blocking-or-not printerHelper.connect call stays
     * off the main thread; UI work is posted back with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter(EventConnectPrinter ev) {
        final boolean isConnected = printerHelper.connect(this);

        // This dismisses the dialog shown while connecting. It runs on the main thread, which sets
        // the field, and before a failed attempt shows the next dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        });

        // A failed attempt shows a new progress dialog and posts another EventConnectPrinter after
        // 2000 ms, so attempts repeat every two seconds until one succeeds.
        if(!isConnected) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created here, on the main thread, so postDelayed runs the retry on the main
                    // looper.
                    if(handler == null)
                        handler = new Handler();
                    progressDialog = new ProgressDialog(ScannerActivity.this);
                    progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new EventConnectPrinter());
                        }
                    }, 2000);
                }
            });
        }
        else {
            // Once connected, a dropped link clears its own listener and posts
            // EventConnectPrinter, reconnecting through the same retry loop.
            printerHelper.setOnDisconnectListener(new PrinterHelper.OnDisconnect() {
                @Override
                public void onDisconnect() {
                    printerHelper.setOnDisconnectListener(null);
                    EventBus.getDefault().post(new EventConnectPrinter());
                }
            });
        }
    }

    /**
     * Handles the pre-cache reply from onCreate: a null body means failure, otherwise the toast
     * shows how many people were returned.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        if(ev.response.body() != null) {
            ToastHelper.make(String.format(getString(R.string.snackbar_text_pre_cache_finished), ev.response.body().size()), this);
        }
        else {
            ToastHelper.make(R.string.snackbar_text_pre_cache_failed, this);
        }
    }

    /**
     * Stores exactly what onCreate reads back; lectureID is taken from the loaded lecture's
     * activity id, and absent values are simply not written.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("type", type);
        if(lecture != null)
            outState.putInt("lectureID", lecture.getActivityID());

        if(device != null)
            outState.putParcelable("device", device);
    }

    /**
     * Async subscriber for the event posted by printBadge; printerHelper only exists in
     * BADGE_PRINT mode on API 18 or newer.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print(EventPrintPerson ev) {
        printerHelper.printPerson(ev.person, this);
    }

    /**
     * On each resume the result handler is set again, permissions are checked, and the camera is
     * started only from the permission callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);

        // Callbacks are created and registered once per manager and reused on later resumes, as
        // the manager already holds them under QRCODE_REQ_CODE.
        final PermissionsManager permissionManager = getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionManager.getPermissionCallbacks(QRCODE_REQ_CODE);

        if (permissionCallbacks == null) {
            permissionCallbacks = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    if(type == TYPE.BADGE_PRINT) {
                        mScannerView.startCamera(cameraType);
                    }
                    else {
                        mScannerView.startCamera(cameraType);
                    }
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    if(type == TYPE.BADGE_PRINT) {
                        mScannerView.startCamera(cameraType);
                    }
                    else {
                        mScannerView.startCamera(cameraType);
                    }
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // Without camera and storage permission the screen closes with result 1112 and
                    // no code.
                    setResult(1112);
                    finish();
                }
            };
            permissionManager.registerPermissionCallbacks(QRCODE_REQ_CODE, permissionCallbacks);
        }
        // Both permissions are requested together with one rationale; whether already granted or
        // just granted, the camera starts with the current cameraType.
        String[] permissionsRequest = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionManager.doCheckForPermissions(this, QRCODE_REQ_CODE, R.string.access_storage_take_picture_rationale, permissionsRequest);

        // Paired with the unregister in onPause, so replies posted while the screen is paused are
        // not delivered to it.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is not visible; onResume starts it again after the
        // permission check.
        mScannerView.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    // The bus registration from onCreate and the printer link end with the screen.
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // printerHelper is only created in BADGE_PRINT mode, so other modes have nothing to close.
        if (printerHelper != null) printerHelper.close();
    }

    /**
     * Parses the scanned text. Example: "57_1" gives id "57" and source "1"; in LOGIN a code with
     * exactly four parts, e.g. "57_x_tok_9", gives id "57", token "tok" and event "9".
     */
    @Override
    public void handleResult(Result rawResult) {
        String[] info = rawResult.getContents().split("_");

        String id = info[0];
        String source = null;

        String tokenID = null;
        String eventID = null;

        // A code without an underscore leaves source null.
        if(info.length > 1) {
            source = info[1];
        }

        if(type == TYPE.LOGIN && info.length == 4) {
            tokenID = info[2];
            eventID = info[3];
        }

        // Token and event are set together, so any LOGIN code without exactly four parts is
        // rejected here and scanning continues.
        if(type == TYPE.LOGIN) {
            if (tokenID == null && eventID == null) {
                if (mScannerView != null) {
                    SnackbarHelper.error(mScannerView, R.string.snackbar_text_invalid_qrcode);
                    mScannerView.resumeCameraPreview(this); // keep scanning after a bad code
                }
                return;
            }

            processSignInWithQrCode(id, tokenID, eventID);
            return;
        }

        // Modes with no case of their own (GENERIC, ACCESS_CONTROL, LOGOUT and the rest) return
        // the raw id with result 112 and close; LOGIN never reaches this switch.
        switch (type) {
            default:
            {
                Intent i = new Intent();
                i.putExtra("code", id);
                setResult(112, i);

                finish();
                break;
            }
            // BADGE_PRINT records the source and then falls through without a break into the
            // person handling below. Example: "57" has no source, parseInt(null) throws and
            // lastSource becomes SOURCE_SHOULD_PRINT; "57_1" gives SOURCE_ALREADY_PRINTED.
            case BADGE_PRINT:
            {
                try {
                    lastSource = Integer.parseInt(source);
                } catch (Exception e) {
                    lastSource = SOURCE_SHOULD_PRINT;
                }
            }
            case SPONSOR:
            case CHECK_IN_ACTIVITY:
            case CHECK_OUT_ACTIVITY:
            case CHECK_IN_EVENT:
            case CHECK_OUT_EVENT:
            {
                // A non-numeric id such as "abc" shows the invalid-code snackbar and resumes
                // scanning instead of looking anyone up.
                try {
                    int personID = Integer.parseInt(id);
                    verifyQRCode(personID);
                }
                catch (Exception e){
                    SnackbarHelper.error(mScannerView, R.string.snackbar_text_invalid_qrcode);
                    mScannerView.resumeCameraPreview(this);
                }
                break;
            }
        }
    }

    /**
     * Looks the person up in the local database first and only goes to the network when the row is
     * missing.
     */
    private void verifyQRCode(int id) {
        Dao<Person, Integer> personDao = null;
        try {
            personDao = ContentHelper.getDbHelper(this).getPersonDao();
        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
            finish();
            return;
        }

        // A query error is swallowed and treated as not found, so the person is then loaded over
        // the network.
        Person p = null;
        try {
            p = personDao.queryForId(id);
        } catch (SQLException e) {}

        if (p == null) {
            loadPerson(id);
        }
        else {
            handleQRCode(p);
        }
    }

    /**
     * Builds the dialog for the mode, hands it to the mode's handler, shows it and, outside
     * BADGE_PRINT, closes it after 2500 ms.
     */
    private void handleQRCode(final Person p) {
        AlertDialog dialog = null;

        if(type != TYPE.BADGE_PRINT) {
            // The normal dialog is used outside the check-in modes, or when the person is not yet
            // in checkedIn; its dismiss listener is attached later by the handleFor methods.
            if(!(type == TYPE.CHECK_IN_EVENT || type == TYPE.CHECK_IN_ACTIVITY) || isCheckInAllowed(p)) {
                View personLayout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_scanner_confirmation_person_title)
                        .setView(personLayout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
            }
            else {
                // A person already checked in gets this dialog; the dispatch below skips the
                // check-in post for them, so this dialog resumes the scanner itself.
                View personLayout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_cannot_checkin_twice, null, false);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_scanner_confirmation_person_title)
                        .setView(personLayout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mScannerView.resumeCameraPreview(ScannerActivity.this);
                    }
                });
            }
        }
        else {
            // For badge printing a dialog is built only for an already-printed badge, offering to
            // print again or cancel; otherwise dialog stays null and printing starts at once.
            if (lastSource == SOURCE_ALREADY_PRINTED) {
                View personLayout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);
                TextView welcome = (TextView) personLayout.findViewById(R.id.welcome);
                welcome.setText(String.format(getString(R.string.dialog_scanner_welcome_already_print), p.getName()));

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_scanner_confirmation_person_title)
                        .setView(personLayout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_scanner_confirmation_person_print_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                printBadge(p);
                            }
                        })
                        .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mScannerView.resumeCameraPreview(ScannerActivity.this);
                            }
                        })
                        .create();
            }
        }

        if(type == TYPE.SPONSOR) {
            handleForSponsor(p, dialog);
        }
        else if(type == TYPE.CHECK_IN_EVENT && isCheckInAllowed(p)) {
            // isCheckInAllowed is checked again so a duplicate person posts no check-in and only
            // sees the dialog built above.
            handleForCheckInEvent(p, dialog);
        }
        else if(type == TYPE.CHECK_OUT_EVENT) {
            handleForCheckOutEvent(p, dialog);
        }
        else if(type == TYPE.CHECK_IN_ACTIVITY && isCheckInAllowed(p)) {
            handleForCheckInActivity(p, dialog);
        }
        else if(type == TYPE.CHECK_OUT_ACTIVITY) {
            handleForCheckOutActivity(p, dialog);
        }
        else if(type == TYPE.BADGE_PRINT) {
            // An already-printed badge waits for the dialog's buttons; any other source prints
            // straight away.
            if (lastSource != SOURCE_ALREADY_PRINTED) {
                printBadge(p);
            }
        }

        if(dialog != null)
            dialog.show();

        // Dismissal triggers the listener that resumes scanning, so each scan returns to the
        // camera after at most 2.5 s; isFinishing avoids dismissing on a closing screen.
        if(type != TYPE.BADGE_PRINT) {
            final AlertDialog finalDialog = dialog;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(finalDialog != null && !isFinishing())
                        finalDialog.dismiss();
                }
            }, 2500);
        }
    }

    /**
     * Posts a lead with the scanner as source and opens the lead-qualify panel; the screen stays
     * open, and the result set here is delivered only when it finishes.
     */
    private void handleForSponsor(Person p, AlertDialog dialog) {
        EventBus.getDefault().post(new SponsorService.AddLeadEvent(user.getTokenID(),
                event.getEventID(),
                p.getPersonID(),
                String.valueOf(Person.FAVORITE_SOURCE.scanner)));
        setResult(112, new Intent().putExtra("code", String.valueOf(p.getPersonID()))); // the data collector opens this person
        // Called after setResult, so the panel opens for the same person whose id is returned.
        updateLeadQualify(p);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
    }

    /**
     * Timestamps are whole Unix seconds: getTime() in ms divided by 1000, e.g. 1234567 ms becomes
     * "1234".
     */
    private void handleForCheckInEvent(Person p, AlertDialog dialog) {
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(),
                event.getEventID(),
                p.getPersonID(),
                String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
    }

    private void handleForCheckOutEvent(Person p, AlertDialog dialog) {
        EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(user.getTokenID(),
                event.getEventID(),
                p.getPersonID(),
                String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
    }

    /**
     * Also sends the lecture's activity id; lecture is set whenever type is an activity mode,
     * since onCreate closes the screen otherwise.
     */
    private void handleForCheckInActivity(Person p, AlertDialog dialog) {
        EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(user.getTokenID(),
                event.getEventID(),
                lecture.getActivityID(),
                p.getPersonID(),
                String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
    }

    private void handleForCheckOutActivity(Person p, AlertDialog dialog) {
        EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(user.getTokenID(),
                event.getEventID(),
                lecture.getActivityID(),
                p.getPersonID(),
                String.valueOf(new Date().getTime() / 1000)));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });
    }

    /**
     * Fills and shows the rating panel in the activity layout for one lead; Done or any rating
     * hides it again.
     */
    private void updateLeadQualify(final Person p) {
        final View content = findViewById(R.id.layoutLeadQualify);

        final Button btnDone = (Button) findViewById(R.id.btnDone);
        final TextView txtRateHeader = (TextView) findViewById(R.id.txtRateHeader);
        final TextView txtHeadline = (TextView) findViewById(R.id.txtHeadline);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(View.GONE);
            }
        });

        // A fresh bar for each lead (the old listener off first, so resetting rates nobody).
        ratingBar.setOnRatingBarChangeListener(null);
        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The float rating is cast to int, dropping any fraction, e.g. 3.5 stars is sent
                // as 3.
                EventBus.getDefault().post(new SponsorService.QualifyLeadEvent(user,p,event,(int) rating));
                content.setVisibility(View.GONE);
            }
        });

        txtRateHeader.setText(String.format(getString(R.string.rate_header), p.getName()));
        txtHeadline.setText(p.getHeadline());

        content.setVisibility(View.VISIBLE);
    }

    /**
     * Matches the person id as decimal text against the ids in checkedIn, e.g. id 42 against "42";
     * with no reply yet (null) everyone is allowed.
     */
    private boolean isCheckInAllowed(Person p) {
        return this.checkedIn == null || !this.checkedIn.contains(new JsonPrimitive(String.valueOf(p.getPersonID())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualifyLeadEventError(SponsorService.QualifyLeadEventError ev) {
        ToastHelper.make(getString(R.string.error_on_qualify_lead), ScannerActivity.this);
    }

    /**
     * Each check-in/out success replaces checkedIn with the reply's ids, which isCheckInAllowed
     * then uses to refuse repeat check-ins.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInCheckOut(CheckInOutService.CheckInOutSuccessEvent ev) {
        if(ev.jsonResponse != null) {
            int present = ev.jsonResponse.self.get("present").getAsInt();
            this.checkedIn = ev.jsonResponse.self.get("ids").getAsJsonArray();
            switch(type) {
                case CHECK_IN_ACTIVITY:
                case CHECK_OUT_ACTIVITY:
                    // Compares the present count with the lecture's oversize value. Example with
                    // 50: 51 present is above it (error), 45 present is within 10 of it since 50 <
                    // 55 (warning), 30 present is a success.
                    if(lecture != null)
                        if(lecture.getOversize() < present)
                            SnackbarHelper.error(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);
                        else if(lecture.getOversize() < present + 10)
                            SnackbarHelper.warning(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);
                        else
                            SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);
                    else
                        SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);
                    break;
                // Event check-ins have no capacity to compare, so the count is always shown as a
                // success.
                case CHECK_OUT_EVENT:
                case CHECK_IN_EVENT:
                    SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), present), Snackbar.LENGTH_INDEFINITE);
                    break;
            }
        }
    }

    /**
     * Shows progress, logs the print on the server, prints on the bus's async thread, and after a
     * fixed 2500 ms shows the welcome dialog whatever the print outcome.
     */
    private void printBadge(final Person p) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_printing_badge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The print log and the print job are separate posts; the log goes to the person service
        // with the user's token.
        EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(), p.getPersonID()));

        EventBus.getDefault().post(new EventPrintPerson(p));

        // The delayed runnable dismisses whatever dialog the progressDialog field holds when it
        // runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                badgePrinted(p);
            }
        }, 2500);
    }

    /**
     * Welcome dialog for a printed badge; it closes on its own after 2500 ms and its dismissal
     * resumes scanning.
     */
    private void badgePrinted(Person p) {
        View personLayout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);
        TextView welcome = (TextView) personLayout.findViewById(R.id.welcome);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), p.getName()));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(personLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });

        dialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2500);
    }

    /**
     * Network lookup for a person missing locally; the reply arrives in onLoadPerson or
     * onLoadPersonError, which dismiss this dialog.
     */
    private void loadPerson(int id) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(this.user, this.event, id));
    }

    /**
     * PersonEvent is also delivered to onTokenVerified, so the mode check decides which subscriber
     * acts on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        if(type != TYPE.LOGIN) {
            progressDialog.dismiss();
            if (ev.response.body() == null) {
                displayInvalidQRCodeDialog();
            } else {
                Person p = ev.response.body();
                // Saved locally so that the next scan of the same id is found by verifyQRCode
                // without a network call.
                p.saveToBD(ScannerActivity.this);
                handleQRCode(p);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        if(type == TYPE.LOGIN) return; // in LOGIN mode onTokenFailed handles it
        progressDialog.dismiss();
        SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
        mScannerView.resumeCameraPreview(this);
    }

    /**
     * Unlike the others this dialog can be cancelled, and any way of closing it resumes scanning
     * through the dismiss listener.
     */
    private void displayInvalidQRCodeDialog() {
        View personLayout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(personLayout)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        });

        dialog.show();
    }

    /**
     * Starts QR sign-in with the parts from handleResult: the token is kept as text, while the
     * user and event ids must be integers.
     */
    private void processSignInWithQrCode(String userId, String tokenId, String eventId) {

        // A missing part or a non-numeric id shows the same network-error toast and closes the
        // screen.
        if(userId == null || tokenId == null || eventId == null) {
            ToastHelper.make(R.string.toastNetworkError, this);
            finish();
            return;
        }

        int uId, eId;
        try {
            uId = Integer.valueOf(userId);
            eId = Integer.valueOf(eventId);
        } catch(Exception e) {
            e.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, this);
            finish();
            return;
        }

        // Only the ids and the token are filled in; these bare objects identify what the two
        // requests should verify.
        Person p = new Person();
        p.setPersonID(uId);
        p.setTokenID(tokenId);
        Event e = new Event();
        e.setEventID(eId);

        // The token check and the event load run in parallel; their replies are combined through
        // the flags below.
        EventBus.getDefault().post(new PersonService.RefreshPersonEvent(p, this));
        EventBus.getDefault().post(new EventService.LoadEvent(p, e));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * A sign-in needs two successful replies: the first success only sets signInSuccess and the
     * second completes the sign-in. signInFailed makes the failure path run once even if both
     * replies fail.
     */
    private boolean signInSuccess = false;
    private boolean signInFailed = false;
    private Event signInEvent = null;

    /**
     * Token reply in LOGIN mode; a null body counts as a failure, and success counts toward the
     * two required replies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenVerified(PersonService.PersonEvent ev) {
        if(type == TYPE.LOGIN) {
            if(ev.response.body() == null) {
                if (!signInFailed) {
                    signInFailed = true;

                    signInWithQrCodeFailed();
                }
            }
            else {
                if (!signInSuccess) {
                    signInSuccess = true;
                }
                else {
                    signInWithQrCodeSuccess();
                }
            }
        }
    }

    /**
     * Stores and saves the loaded event before counting the success, so signInWithQrCodeSuccess
     * can read it when this is the second reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventVerified(EventService.EventLoaded ev) {
        if(type == TYPE.LOGIN) {
            if(ev.response.body() == null) {
                if (!signInFailed) {
                    signInFailed = true;

                    signInWithQrCodeFailed();
                }
            }
            else{
                signInEvent = ev.response.body();
                signInEvent.saveToBD(ScannerActivity.this);

                if (!signInSuccess) {
                    signInSuccess = true;
                }
                else {
                    signInWithQrCodeSuccess();
                }
            }
        }
    }

    /**
     * Network errors for either request go through the same run-once failure flag as a null reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenFailed(PersonService.PersonErrorEvent ev) {
        if(type == TYPE.LOGIN) {
            if (!signInFailed) {
                signInFailed = true;

                signInWithQrCodeFailed();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventFailed(EventService.EventErrorEvent ev) {
        if(type == TYPE.LOGIN) {
            if (!signInFailed) {
                signInFailed = true;

                signInWithQrCodeFailed();
            }
        }
    }

    /**
     * Opens event enrollment with the id and filled flag of the event loaded in onEventVerified,
     * then closes the scanner.
     */
    private void signInWithQrCodeSuccess() {
        if(type == TYPE.LOGIN) {
            progressDialog.dismiss();

            Log.d("SIGNIN", "SUCCESS!!");

            Intent eventEnrollment = new Intent(ScannerActivity.this, EventEnrollmentActivity.class);
            eventEnrollment.putExtra("eventID", signInEvent.getEventID());
            eventEnrollment.putExtra("filled", signInEvent.isFilled());
            startActivity(eventEnrollment);
            finish();
        }
    }

    /**
     * Sends the user back to the sign-in screen and shows the invalid-code toast.
     */
    private void signInWithQrCodeFailed() {
        if(type == TYPE.LOGIN) {
            progressDialog.dismiss();

            Log.d("SIGNIN", "FAILED!!");

            Intent signIn = new Intent(ScannerActivity.this, SignInActivity.class);
            startActivity(signIn);
            finish();
            ToastHelper.make(R.string.invalid_qr_code, this);
        }
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    /**
     * Forwards system permission results so the callbacks registered in onResume run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This menu supplies the action_switch item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_camera, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Bus event that carries the person from printBadge to the async print subscriber.
     */
    public static class EventPrintPerson {
        public Person person;

        public EventPrintPerson(Person p) {
            this.person = p;
        }
    }

    /**
     * Carries no data; each post causes one connectPrinter attempt.
     */
    public static class EventConnectPrinter {

    }
}
