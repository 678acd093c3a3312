package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Receives the answer of a DefAPI request, on the main thread.
 */
public abstract class Delegate {

    public Delegate() {
    }

    /**
     * hasInternet is false when no answer came (response is then null). json is the body parsed as
     * a JSON object, or null when it is not one. message is the HTTP message or the failure.
     */
    public abstract void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String message);

    /** May be null; DefAPI does not need it. */
    public Context getContext() {
        return null;
    }

    public void bitmapDelegate(Bitmap bitmap, int position, int id) {
    }

    public DefAPI getAPI() {
        return null;
    }
}
