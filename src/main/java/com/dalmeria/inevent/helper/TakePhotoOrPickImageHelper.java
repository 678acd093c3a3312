/*
 * Lets a fragment take or pick a photo and crop it, or record or pick a video, checking storage,
 * camera and audio permissions first. Each check method gets the PermissionsManager from the host
 * activity, which must implement ActionPermission, registers callbacks under the caller's id and
 * then asks for the permissions. The picture path has two steps. The chooser, started with request
 * code 9, sets photoFile; the caller later passes its result to
 * checkPermissionsAndHandleResultFromPicture, which reads photoFile, creates croppedImageFile and
 * starts a 480 by 480 crop with code 10. Video uses code 13 for recording and 15 for picking.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.afollestad.materialcamera.MaterialCamera;
import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoOrPickImageHelper {

    /**
     * Camera output target, set when the chooser starts and read back when the result intent has
     * no data, so the same helper instance must handle both steps.
     */
    private File photoFile;
    /**
     * Crop output file, replaced on each handleResultFromPicture and read through
     * getCroppedImageFile.
     */
    private File croppedImageFile;

    /**
     * Called with the activity once the crop step's storage permissions are granted; the caller
     * decides what to do with the cropped file.
     */
    public interface ResultFromCropListener {
        void run(Activity activity);
    }

    private Fragment fragment;

    public TakePhotoOrPickImageHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Throws IllegalArgumentException when the host activity does not implement ActionPermission.
     * On a grant, whether already held or newly given, it opens the photo chooser; on a denial it
     * shows a snackbar.
     */
    public void checkPermissionAndTakeAPicture(int id) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks delegate = permissionsManager.getPermissionCallbacks(id);

        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        // Callbacks are registered only when none exist for this id, so repeated calls reuse the
        // first set and only the permission check runs again.
        if (delegate == null) {

            permissionsManager.registerPermissionCallbacks(id, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsAlreadyGranted");
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsGranted");
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    Log.d("TPOPIH", "onPermissionsDenied");
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            });
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), id,
                R.string.access_storage_take_picture_rationale, perms);
    }

    /**
     * Same flow as the picture check, but it also asks for RECORD_AUDIO and on a grant shows the
     * record-or-gallery dialog.
     */
    public void checkPermissionAndTakeAVideo(int id) {
        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks delegate = permissionsManager.getPermissionCallbacks(id);

        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        if (delegate == null) {

            permissionsManager.registerPermissionCallbacks(id, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            });
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), id,
                R.string.access_storage_take_picture_rationale, perms);

    }

    /**
     * Pass the picture result intent, which has no data for a camera capture. Unlike the take
     * methods, this registers its callbacks on every call, so the new callbacks capture this
     * call's data rather than an earlier one.
     */
    public void checkPermissionsAndHandleResultFromPicture(int id, Intent data) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        Log.d("TPOPIH", "checkPermissionsAndHandleResultFromPicture");

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();

        String[] perms = {
                (Manifest.permission.WRITE_EXTERNAL_STORAGE),
                (Manifest.permission.READ_EXTERNAL_STORAGE),
        };

        permissionsManager.registerPermissionCallbacks(id, new PermissionCallbacks() {

            @Override
            public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                Log.d("TPOPIH", "onPermissionsAlreadyGranted");
                try {
                    handleResultFromPicture(data, fragment.getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                Log.d("TPOPIH", "onPermissionsGranted");
                try {
                    handleResultFromPicture(data, fragment.getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
            }
        });

        permissionsManager.doCheckForPermissions(fragment.getActivity(), id, R.string.access_storage_rationale, perms);
    }

    /**
     * Asks only for storage access and, once it is granted, hands the activity to the listener.
     */
    public void checkPermissionsAndHandleResultFromCrop(int id, Intent data, ResultFromCropListener resultFromCropListener) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();

        String[] perms = {(Manifest.permission.WRITE_EXTERNAL_STORAGE), (Manifest.permission.READ_EXTERNAL_STORAGE),};

        permissionsManager.registerPermissionCallbacks(id, new PermissionCallbacks() {

            @Override
            public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
            }

            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
            }
        });

        permissionsManager.doCheckForPermissions(fragment.getActivity(), id, R.string.access_storage_rationale, perms);
    }

    /**
     * Names the file JPEG_ plus a yyyyMMdd_HHmmss stamp, an underscore, a random part from
     * createTempFile and .jpg, and creates it empty. Returns null when creation fails.
     */
    private File createImageFile(Activity activity) {

        // App-specific external pictures folder. It is null when external storage is unavailable,
        // and createTempFile then uses the system temp directory.
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (storageDir != null && !storageDir.exists()) {
            Log.d("TPOPIH", storageDir.getAbsolutePath() + " not exists, creating");
            // A failed mkdirs only goes unlogged; createTempFile below then throws and the method
            // returns null.
            if (storageDir.mkdirs()) {
                Log.d("TPOPIH", storageDir.getAbsolutePath() + " created");
            }
        }

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Record starts the in-app camera, Gallery opens a video chooser, and the neutral button only
     * closes the dialog.
     */
    private void displayTakeVideoAndPickVideoDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage("You wish to take a video from gallery or record?")
                .setPositiveButton("Record", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTakeVideoIntent(activity);
                    }
                }).setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPickVideoIntent();
                    }
                }).setNeutralButton(R.string.buttonCancel, null).create().show();
    }

    /**
     * The chooser lists gallery apps for the pick intent and adds the camera intent through
     * EXTRA_INITIAL_INTENTS, so the user sees both in one list. Either result comes back with
     * request code 9.
     */
    private void startTakePictureAndPickPhotoIntent(Activity activity) {

        Log.d("TPOPIH", "startTakePictureAndPickPhotoIntent");

        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");

        Intent chooserIntent = Intent.createChooser(pickPhoto, activity.getString(R.string.intent_title_select_picture));

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        photoFile = createImageFile(activity);

        // photoFile is overwritten on each call, so only the latest chooser's file is used for the
        // result. Without a file, the camera intent carries no EXTRA_OUTPUT.
        if (photoFile != null) {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider, otherwise getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(activity, activity.getPackageName()
                            + ".fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });

        fragment.startActivityForResult(chooserIntent, 9);
    }

    private void startTakeVideoIntent(final Activity activity) {

        // Uses quality profile 1 with no auto-submit, so the user confirms the clip and may retry;
        // the result comes back with request code 13.
        Intent takeVideoIntent = new MaterialCamera(activity)
                .qualityProfile(1)
                .autoSubmit(false)
                .allowRetry(true)
                .showPortraitWarning(false)
                .getIntent();

        fragment.startActivityForResult(takeVideoIntent, 13);
    }

    private void startPickVideoIntent() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Asks for content of any video type through a chooser; the result arrives with code 15.
        fragment.startActivityForResult(Intent.createChooser(intent, "Select Video"), 15);
    }

    private void handleResultFromCrop(Activity activity, ResultFromCropListener resultFromCropListener) {
        resultFromCropListener.run(activity);
    }

    /**
     * Throws IOException when no crop file can be made, and the permission callbacks print it and
     * drop it.
     */
    private void handleResultFromPicture(Intent data, Activity activity) throws IOException {

        Log.d("TPOPIH", "handleResultFromPicture");

        croppedImageFile = createImageFile(activity);
        if (croppedImageFile == null) throw new IOException("no file for the cropped image");

        // createTempFile has already created the file, so this branch normally only logs;
        // createNewFile covers a file removed in between.
        if (croppedImageFile.exists()) {
            Log.d("TPOPIH", "croppedImageFile created ");
        } else {

            boolean isCreated = croppedImageFile.createNewFile();
            if (isCreated) {
                Log.d("TPOPIH", "croppedImageFile created ");
            }
        }

        Uri croppedSource;

        // A result with data came from the gallery: that Uri is cropped after a media scan
        // broadcast for its path string. Otherwise the camera wrote to photoFile, which is shared
        // through the FileProvider.
        if (data != null && data.getData() != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(data.getDataString());
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
            croppedSource = data.getData();
        } else {

            if (photoFile == null) {
                croppedSource = Uri.fromFile(createImageFile(activity));
            } else {
                // A file:// Uri throws FileUriExposedException on targetSdk >= 24.
                croppedSource = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
            }
        }

        Log.d("TPOPIH", "Source " + croppedSource.toString());
        Uri croppedImage = Uri.fromFile(croppedImageFile);
        Log.d("TPOPIH", "cropped " + croppedImage.toString());
        Log.d("TPOPIH", "cropped real " + croppedSource.toString());

        // Writes a 480 by 480 image to croppedImageFile. The crop result arrives with code 10 and
        // can then go through checkPermissionsAndHandleResultFromCrop.
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, croppedImage);
        cropImage.setSourceImage(croppedSource);

        fragment.startActivityForResult(cropImage.getIntent(activity), 10);
    }

    /**
     * Null until handleResultFromPicture has run, and when it could not make its file. Otherwise
     * it points at the crop output, which is filled only once the crop finishes.
     */
    public File getCroppedImageFile() {
        return croppedImageFile;
    }
}
