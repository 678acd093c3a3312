/*
 * Stand-in for the com.afollestad material-camera library (not served by any registry), written
 * from this app's callers: TakePhotoOrPickImageHelper.startTakeVideoIntent (new
 * MaterialCamera(Activity).qualityProfile(int).autoSubmit(boolean).allowRetry(boolean)
 * .showPortraitWarning(boolean).getIntent()).
 *
 * The library records with its own camera screen; this host has none, so getIntent() is the plain
 * MediaStore.ACTION_VIDEO_CAPTURE, answered by whatever video recorder the device offers (the
 * recorded video's Uri comes back as the result's data). The quality profile becomes
 * EXTRA_VIDEO_QUALITY (0 low, 1 high); autoSubmit, allowRetry and showPortraitWarning steer the
 * library's own screen and have no counterpart in the plain action.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MaterialCamera {

    private int qualityProfile = 1;

    public MaterialCamera(Activity activity) {
    }

    public MaterialCamera qualityProfile(int profile) {
        qualityProfile = profile;
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean showPortraitWarning) {
        return this;
    }

    public Intent getIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualityProfile == 0 ? 0 : 1);
        return intent;
    }
}
