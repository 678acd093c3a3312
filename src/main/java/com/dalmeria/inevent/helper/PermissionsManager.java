/*
 * Routes runtime permission outcomes to callbacks looked up by request code. The callbacks map is
 * the only state, and both doCheckForPermissions and onRequestPermissionsResult read it, so a code
 * has to be registered before its check or every outcome for it is dropped.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions of one activity. Callbacks are registered per request code; a check either
 * reports at once that all are granted, or asks (after a rationale when Android advises one) and
 * reports when the activity forwards onRequestPermissionsResult here.
 */
public class PermissionsManager {

    /**
     * Keyed by request code; registering a code again replaces its callbacks.
     */
    private final SparseArray<PermissionCallbacks> callbacks = new SparseArray<>();

    public PermissionsManager() {
    }

    public PermissionCallbacks getPermissionCallbacks(int requestCode) {
        return callbacks.get(requestCode);
    }

    public void registerPermissionCallbacks(int requestCode, PermissionCallbacks permissionCallbacks) {
        callbacks.put(requestCode, permissionCallbacks);
    }

    public void doCheckForPermissions(final Activity activity, final int requestCode,
                                      @StringRes int rationaleRes, String... permissions) {
        // Only permissions not yet held are collected, so the system request asks just for those.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            PermissionCallbacks cb = callbacks.get(requestCode);
            if (cb != null) {
                // Gets the full requested list, not the missing one, and no dialog is shown.
                cb.onPermissionsAlreadyGranted(requestCode, Arrays.asList(permissions));
            }
            return;
        }

        final String[] toAsk = missing.toArray(new String[missing.size()]);
        boolean showRationale = false;
        // One permission that Android says needs explaining is enough to show the rationale for
        // the whole request.
        for (String permission : toAsk) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale = true;
            }
        }

        if (showRationale) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleRes)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request waits for the OK tap and uses the same toAsk array and
                            // code as the direct path.
                            ActivityCompat.requestPermissions(activity, toAsk, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, toAsk, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallbacks cb = callbacks.get(requestCode);
        if (cb == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no result at the same index counts as denied. E.g. permissions
            // {CAMERA, STORAGE} with results {GRANTED, DENIED} give granted [CAMERA] and denied
            // [STORAGE].
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // A single denial wins: onPermissionsDenied gets only the denied list, and the granted
        // ones are not reported.
        if (denied.isEmpty()) {
            cb.onPermissionsGranted(requestCode, granted);
        } else {
            cb.onPermissionsDenied(requestCode, denied);
        }
    }
}
