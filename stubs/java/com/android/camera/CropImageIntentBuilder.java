/*
 * Stand-in for the android-cropimage library's com.android.camera.CropImageIntentBuilder (not
 * served by any registry), written from this app's caller:
 * TakePhotoOrPickImageHelper.handleResultFromPicture (new CropImageIntentBuilder(outputX, outputY,
 * saveUri), setSourceImage(Uri), getIntent(Context)).
 *
 * The library crops in its own screen; this host has none, so getIntent() is the plain
 * "com.android.camera.action.CROP" action on the source image, with the usual crop extras, asking
 * the cropper to write its square result into saveUri.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(sourceImage, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}
