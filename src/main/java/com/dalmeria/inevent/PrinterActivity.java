/*
 * Runs a badge-printing screen that connects to a Bluetooth printer handed in by the launching
 * intent, then takes a person from a scanned QR code or a typed e-mail and prints their badge.
 * People are looked up in the local ORMLite person table first, and otherwise through
 * PersonService request events posted on the default EventBus. The replies come back through the
 * @Subscribe methods on the main thread, while printing and connecting run on bus background
 * threads. The progressDialog field is shared by connecting, lookup and printing, and each new
 * dialog overwrites it. The scanner camera starts in onResume once camera and storage access are
 * granted, and stops in onPause.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler, ActionPermission {

    /**
     * Selects which input is visible: the scanner view for MODE_QRCODE or the e-mail form for
     * MODE_EMAIL. The options menu toggles between the two.
     */
    public static final int MODE_QRCODE = 0;
    public static final int MODE_EMAIL = 1;

    /**
     * Camera ids passed to ZBarScannerView.startCamera. onCreate starts with the front camera, and
     * the menu flips between the two.
     */
    public static final int FRONTAL_CAMERA = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
    public static final int REAR_CAMERA = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Key under which the camera and storage permission callbacks are registered and checked in
     * onResume.
     */
    public static final int QRCODE_REQ_CODE = 0;

    /**
     * Values for the number after the underscore in a scanned code. SOURCE_ALREADY_PRINTED makes
     * handleQRCode ask before printing again; any other value prints at once.
     */
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_ALREADY_PRINTED = 1;
    public static final String TAG = "PrinterActivity";
    private ZBarScannerView mScannerView;
    /**
     * Printer picked before this screen opened. It comes from the intent or from the saved state
     * after recreation, and its address builds the PrinterHelper.
     */
    private BluetoothDevice device;
    private PrinterHelper printerHelper;
    /**
     * Every wait shown here stores its dialog in this field, replacing the previous one. Delayed
     * dismissals therefore keep a local reference instead of reading the field later.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily by the retry runnable, which runs on the main thread, so its delayed retries
     * run on the main looper.
     */
    private Handler handler;
    private Person user;
    private Event event;
    private int mode = MODE_QRCODE;
    private final PermissionsManager permissionsManager = new PermissionsManager();
    private View mLayoutEmailPrinting;
    /**
     * Source number of the last scanned code, or SOURCE_SHOULD_PRINT for e-mail lookups. It stays
     * -1 until the first scan or e-mail.
     */
    private int lastSource = -1;
    private int cameraType = REAR_CAMERA;
    /**
     * The e-mail asked of the server's people search; its answer arrives in onPeopleList.
     */
    private String pendingEmail;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);

        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);
        mLayoutEmailPrinting = findViewById(R.id.layoutEmailPrinting);
        // The e-mail badge row opens this screen in its e-mail mode.
        if (getIntent().getSerializableExtra("type") == ScannerActivity.TYPE.BADGE_PRINT_EMAIL) {
            mLayoutEmailPrinting.setVisibility(View.VISIBLE);
            mScannerView.setVisibility(View.GONE);
            mode = MODE_EMAIL;
        }

        // The signed-in user and the current event go into every people lookup and print log
        // posted from this screen.
        GlobalContents contents = GlobalContents.getGlobalContents(this);

        user = contents.getAuthenticatedUser();
        event = contents.getCurrentEvent();

        // Registered before the connect event below is posted, so connectPrinter receives it.
        // onResume registers again and onPause unregisters.
        EventBusHelper.register(EventBus.getDefault(), this);

        // After recreation the printer comes from the bundle written in onSaveInstanceState. A
        // fresh start reads it from the intent extras, which must then be present.
        if (savedInstanceState != null) {
            device = savedInstanceState.getParcelable("device");
        } else {
            device = getIntent().getExtras().getParcelable("device");
        }

        getSupportActionBar().setTitle(R.string.scanner);

        final EditText editEmail = (EditText) findViewById(R.id.editEmail);
        findViewById(R.id.buttonPrint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyEmail(editEmail.getText().toString().trim());
            }
        });

        // The people pre-cache runs on opening only when shouldUpdate reports that this key's
        // interval has passed.
        if (UpdateManager.shouldUpdate("networking/people-pre-cache", this, 120 * 60 * 1000L)) { // 120 minutes, in ms
            doPreCacheData();
        }

        // The front camera is the starting choice whatever the field's default is.
        cameraType = FRONTAL_CAMERA;

        // Printing needs both a device and API level JELLY_BEAN_MR2 or later. Otherwise a snackbar
        // is shown and the screen closes.
        if (device != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                printerHelper = new PrinterHelper(device.getAddress(), this);

                // The first connection attempt runs on a bus thread in connectPrinter, which
                // dismisses this dialog when the attempt ends.
                EventBus.getDefault().post(new EventConnectPrinter());

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else {
                SnackbarHelper.make(mScannerView, R.string.snackbar_text_device_too_old);

                finish();
            }
        } else {
            SnackbarHelper.make(mScannerView, R.string.snackbar_text_device_too_old);

            finish();
        }
    }

    /**
     * Posts a people-list request with null where verifyEmail puts the e-mail, and otherwise the
     * same arguments. The reply arrives in onPeopleList, which reports the count when no e-mail is
     * pending.
     */
    private void doPreCacheData() {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_pre_cache_started);

        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0));
    }

    /**
     * Lets the operator type a label's title, subtitle, extra text and QR content. Print turns
     * these into a view with the printer's LabelBuilder, renders that view to a file and sends the
     * file to the printer. When buildFromView returns null, nothing is printed and no dialog
     * appears. The wait dialog closes after a fixed 2.5 s, not when printing ends.
     */
    private void showCustomPrintDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);

        View customBadge = inflater.inflate(R.layout.dialog_build_custom_label, null);

        final EditText editTitle = (EditText) customBadge.findViewById(R.id.edit_title);
        final EditText editSubtitle = (EditText) customBadge.findViewById(R.id.edit_subtitle);
        final EditText editExtra = (EditText) customBadge.findViewById(R.id.edit_extra);
        final EditText editQrCode = (EditText) customBadge.findViewById(R.id.edit_qrcode);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Build Custom Label")
                .setView(customBadge)
                .setPositiveButton(R.string.buttonPrint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LabelBuilder builder = printerHelper.getLabelBuilder();

                        LabelBuilder.ViewData data = new LabelBuilder.ViewData();
                        data.title = editTitle.getText().toString();
                        data.subtitle = editSubtitle.getText().toString();
                        data.extra = editExtra.getText().toString();
                        data.qrcode = editQrCode.getText().toString();

                        View view = builder.buildView(PrinterActivity.this, data);
                        File file = builder.buildFromView(PrinterActivity.this, view);
                        if (file != null) {
                            progressDialog = new ProgressDialog(PrinterActivity.this);
                            progressDialog.setMessage(getString(R.string.progress_printing_badge));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            final ProgressDialog printingDialog = progressDialog; // the field may hold another dialog by then

                            printerHelper.print(file);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    printingDialog.dismiss();
                                }
                            }, 2500);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create();

        dialog.show();
    }

    /**
     * Runs on a background thread. If the connection fails, a progress dialog is shown and the
     * connection is tried again after 5 s while the screen lives. This repeats until connect returns true.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter(EventConnectPrinter e) {
        // The result of this single attempt decides between the retry branch and installing a
        // disconnect listener.
        boolean connected = printerHelper.connect(PrinterActivity.this);

        // Dismisses the dialog shown while connecting on the main thread, which sets the field,
        // before a failed attempt shows the next one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });

        // The retry setup runs on the main thread because the dialog and the no-argument Handler
        // are created there.
        if (!connected) {

            // not connected
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (handler == null) {
                        handler = new Handler();
                    }

                    progressDialog = new ProgressDialog(PrinterActivity.this);
                    progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retried on a thread of its own, as the bus skips this activity while paused.
                            if (!isDestroyed()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectPrinter(new EventConnectPrinter());
                                    }
                                }).start();
                            }
                        }
                    }, 5000);
                }
            };

            runOnUiThread(r);
        } else {
            // Once connected, a dropped link posts a new connect event, so the connect, dismiss
            // and retry cycle starts over. The listener clears itself first, so one disconnect
            // triggers one reconnect.
            printerHelper.setOnDisconnectListener(new PrinterHelper.OnDisconnect() {
                @Override
                public void onDisconnect() {
                    printerHelper.setOnDisconnectListener(null);

                    EventBus.getDefault().post(new EventConnectPrinter());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent event){
        if (pendingEmail != null) {
            onEmailSearched(pendingEmail, event.response.body());
            return;
        }
        if (event.response.body() != null) {
            // The format string receives the number of people returned, for example 120 in the
            // toast text.
            ToastHelper.make(String.format(getString(R.string.snackbar_text_pre_cache_finished), event.response.body().size()), this);
        } else {
            ToastHelper.make(R.string.snackbar_text_pre_cache_failed, this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keeps the printer across recreation so that onCreate can read it back from the bundle.
        if (device != null)
            bundle.putParcelable("device", device);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print(EventPrintPerson printPerson) {
        printerHelper.printPerson(printPerson.person, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Decoded codes are delivered to handleResult.
        mScannerView.setResultHandler(this);

        PermissionsManager manager = getPermissionManager();

        PermissionCallbacks callback = manager.getPermissionCallbacks(QRCODE_REQ_CODE);

        // Callbacks are registered once, under QRCODE_REQ_CODE. Later resumes reuse them and only
        // run the check again.
        if (callback == null) {
            manager.registerPermissionCallbacks(QRCODE_REQ_CODE, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    mScannerView.startCamera(cameraType);
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    mScannerView.startCamera(cameraType);
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // A denial ends the screen with result code 1112 for the caller.
                    setResult(1112);
                    finish();
                }
            });
        }

        manager.doCheckForPermissions(this, QRCODE_REQ_CODE, R.string.access_storage_take_picture_rationale,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Restores the subscription dropped in onPause, so main-thread replies and print events
        // reach this screen again.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released and the bus is left while the screen is hidden. A connect retry
        // due in that time calls connectPrinter directly on a new thread.
        mScannerView.stopCamera();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    // The screen's and the helper's bus registrations and the printer link end with the screen.
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (printerHelper != null) printerHelper.close();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Expects a person id, optionally followed by an underscore and a source number. "42_1"
        // gives id 42 and lastSource 1, so the reprint question is asked. "42" leaves the source
        // null, its parse throws, and lastSource becomes SOURCE_SHOULD_PRINT. Anything after a
        // second underscore is ignored.
        String result = rawResult.getContents();

        String[] split = result.split("_");

        String id = split[0];
        String sourceString = null;

        if (split.length > 1) {
            sourceString = split[1];
        }

        // Any parse failure, whether a missing or non-numeric source, falls back to printing
        // without asking.
        try {
            lastSource = Integer.parseInt(sourceString);
        } catch (Exception e) {
            lastSource = SOURCE_SHOULD_PRINT;
        }

        // A non-numeric id shows the invalid-code snackbar and resumes the camera preview, so
        // scanning can continue.
        try {
            int personID = Integer.parseInt(id);

            verifyQRCode(personID);
        } catch (Exception e) {
            SnackbarHelper.error(mScannerView, R.string.snackbar_text_invalid_qrcode);
            mScannerView.resumeCameraPreview(PrinterActivity.this);
        }
    }

    /**
     * Looks in the local person table first and asks the server only when the id is not stored
     * there. A query error counts as not stored, while failing to obtain the DAO closes the
     * screen.
     */
    private void verifyQRCode(int personID) {
        Dao<Person, Integer> peopleDao;
        Person cachedPerson = null;

        try {
            peopleDao = ContentHelper.getDbHelper(this).getPersonDao();
        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);

            finish();

            return;
        }

        try {
            cachedPerson = peopleDao.queryForId(personID);
        } catch (SQLException e) {

        }

        if (cachedPerson == null) {
            loadPerson(personID);
        } else {
            handleQRCode(cachedPerson);
        }
    }

    /**
     * The e-mail mode's lookup: the people stored on the device (the pre-cache fills them), else
     * the server's people search. A person found takes the same path as a scanned code.
     */
    private void verifyEmail(String email) {
        if (email.isEmpty()) {
            SnackbarHelper.error(mLayoutEmailPrinting, R.string.snackbar_text_email_empty);
            return;
        }
        // E-mail lookups carry no source, so the person prints without the reprint question.
        lastSource = SOURCE_SHOULD_PRINT;
        Person cachedPerson = null;
        try {
            // SelectArg binds the typed e-mail as a query parameter. The first stored row whose
            // email column equals it is taken.
            cachedPerson = ContentHelper.getDbHelper(this).getPersonDao().queryBuilder()
                    .where().eq("email", new SelectArg(email)).queryForFirst();
        } catch (SQLException e) {

        }
        if (cachedPerson != null) {
            handleQRCode(cachedPerson);
        } else {
            // Remembered so that onPeopleList routes the search reply to onEmailSearched.
            pendingEmail = email;
            EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, email, 500000, 0, 0));
        }
    }

    /**
     * Clears the pending e-mail first, so any later reply is handled as a pre-cache result. A null
     * list is reported as a network error. Otherwise the first person whose e-mail equals the
     * typed text exactly, case included, is handled; if none matches, the unknown-e-mail snackbar
     * is shown.
     */
    private void onEmailSearched(String email, List<Person> people) {
        pendingEmail = null;
        if (people == null) {
            SnackbarHelper.error(mLayoutEmailPrinting, R.string.snackbar_text_network_error);
            return;
        }
        for (Person person : people) {
            if (email.equals(person.getEmail())) {
                handleQRCode(person);
                return;
            }
        }
        SnackbarHelper.error(mLayoutEmailPrinting, R.string.snackbar_text_email_unknown);
    }

    /**
     * Only SOURCE_ALREADY_PRINTED asks first. Its dialog cannot be cancelled by back, so the
     * operator must pick print-again or Cancel, and Cancel resumes scanning. Every other source
     * prints straight away.
     */
    private void handleQRCode(final Person person) {
        AlertDialog alertDialog = null;

        if (lastSource == SOURCE_ALREADY_PRINTED) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);

            TextView welcome = (TextView) view.findViewById(R.id.welcome);

            welcome.setText(String.format(getString(R.string.dialog_scanner_welcome_already_print), person.getName()));

            alertDialog = new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.dialog_scanner_confirmation_person_title)
                    .setView(view)
                    .setCancelable(false).setPositiveButton(R.string.dialog_scanner_confirmation_person_print_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            printBadge(person);
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mScannerView.resumeCameraPreview(PrinterActivity.this);
                        }
                    })
                    .create();
        } else {
            printBadge(person);
        }

        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Posts a print-log event and then the print event. After a fixed 2.5 s it closes its own
     * dialog and shows the welcome dialog; the delay does not wait for the printer.
     */
    private void printBadge(final Person person) {
        progressDialog = new ProgressDialog(PrinterActivity.this);
        progressDialog.setMessage(getString(R.string.progress_printing_badge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        final ProgressDialog printingDialog = progressDialog; // the field may hold another dialog by then

        // Reads the user and the event set in onCreate, so both must be non-null here.
        EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(), person.getPersonID()));
        EventBus.getDefault().post(new EventPrintPerson(person));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                printingDialog.dismiss();

                badgePrinted(person);
            }
        }, 2500);
    }

    /**
     * The welcome dialog closes on its button or by itself after 2.5 s. Either way, the dismiss
     * listener resumes the camera preview for the next scan.
     */
    private void badgePrinted(final Person person) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);

        TextView welcome = (TextView) view.findViewById(R.id.welcome);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), person.getName()));

        final AlertDialog alertDialog = new AlertDialog
                .Builder(PrinterActivity.this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(view)
                .setCancelable(false).setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(PrinterActivity.this);
            }
        });

        alertDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 2500);
    }

    /**
     * Server lookup by id. The reply goes to onLoadPerson or onLoadPersonError, and both dismiss
     * whatever dialog the field holds at that time.
     */
    private void loadPerson(int personID) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent event) {
        progressDialog.dismiss();

        // An empty body shows the invalid-code dialog. A person that is found is stored through
        // saveToBD and then handled like a cached one.
        if (event.response.body() == null) {
            displayInvalidQRCodeDialog();
        } else {
            Person person = event.response.body();

            person.saveToBD(this);

            handleQRCode(person);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent event) {
        // A failed request shows a network snackbar and returns to scanning.
        progressDialog.dismiss();

        SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
        mScannerView.resumeCameraPreview(PrinterActivity.this);
    }

    /**
     * Dismissing the dialog, by its button or by back, resumes the camera preview.
     */
    private void displayInvalidQRCodeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(PrinterActivity.this);
            }
        });

        alertDialog.show();
    }

    @Override public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.printer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_switch_camera) {
            // The camera is stopped and then restarted with the flipped id 250 ms later on the
            // main thread.
            if (cameraType == FRONTAL_CAMERA) {
                cameraType = REAR_CAMERA;
            } else {
                cameraType = FRONTAL_CAMERA;
            }

            mScannerView.stopCamera();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(cameraType);
                }
            }, 250);
        } else if (id == R.id.action_switch_mode) {
            // Only the visibility and the mode change. The camera is neither stopped nor started
            // here.
            if (mode == MODE_QRCODE) {
                mLayoutEmailPrinting.setVisibility(View.VISIBLE);
                mScannerView.setVisibility(View.GONE);

                mode = MODE_EMAIL;
            } else {
                mLayoutEmailPrinting.setVisibility(View.GONE);
                mScannerView.setVisibility(View.VISIBLE);

                mode = MODE_QRCODE;
            }
        } else if (id == R.id.action_custom_print) {
            showCustomPrintDialog();
        } else if (id == R.id.action_pre_cache) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pre_cache)
                    .setMessage(R.string.pre_cache_confirm)
                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doPreCacheData();
                        }
                    })
                    .setNegativeButton(R.string.buttonNo, null)
                    .create();

            dialog.show();
        } else {
            // Unknown items return false, so other handlers can take them.
            return false;
        }

        return true;
    }

    /**
     * Carries the person from printBadge to print, which runs on a bus background thread.
     */
    public static class EventPrintPerson {
        public Person person;

        public EventPrintPerson(Person person) {
            this.person = person;
        }
    }


    /**
     * Empty marker event. Each post starts one connection attempt in connectPrinter.
     */
    public static class EventConnectPrinter {

    }
}
