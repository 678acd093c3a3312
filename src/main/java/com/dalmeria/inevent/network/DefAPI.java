/*
 * Builds each request from an action name, an optional token and flat name/value arrays. It runs
 * the request asynchronously on a shared OkHttp client and posts the outcome to the delegate
 * through a main-looper handler. Every outcome passes through deliver. Transport failures arrive
 * with hasInternet false and no response. Any server answer, successful or not, arrives with
 * hasInternet true, with the raw text wrapped as a Retrofit Response, and with a parsed JSON
 * object when the body is one.
 */
package com.dalmeria.inevent.network;

import android.os.Handler;
import android.os.Looper;

import com.dalmeria.inevent.helper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Sends one `?action=module.verb&tokenID=...` request to the server (NetworkHelper.getBaseUrl())
 * off the main thread and hands the answer to the delegate on the main thread. The actions sent
 * are listed at the top of the callers (Lecture, Material, Quiz, Question, Comment).
 */
public class DefAPI {

    /**
     * Shared by all instances, so connections and threads are reused across requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Delegate delegate;

    public DefAPI(Delegate delegate) {
        this.delegate = delegate;
    }

    /** GET; query holds name/value pairs. */
    public void get(String action, String tokenID, String... query) {
        send(new Request.Builder().url(url(action, tokenID, query)).get().build());
    }

    /** POST with form fields; query and form hold name/value pairs. */
    public void post(String action, String tokenID, String[] query, String... form) {
        FormBody.Builder body = new FormBody.Builder();
        // Pairs are read two at a time; a trailing name without a value is dropped, and a null
        // value skips its pair. E.g. {"text", "hi", "name", null} sends only text=hi.
        for (int i = 0; i + 1 < form.length; i += 2) {
            if (form[i + 1] != null) {
                body.add(form[i], form[i + 1]);
            }
        }
        send(new Request.Builder().url(url(action, tokenID, query)).post(body.build()).build());
    }

    /** POST multipart with one file in the part partName. */
    public void upload(String action, String tokenID, String[] query, String partName, File file) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(partName, file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        send(new Request.Builder().url(url(action, tokenID, query)).post(body).build());
    }

    private static HttpUrl url(String action, String tokenID, String[] query) {
        HttpUrl.Builder builder = HttpUrl.parse(NetworkHelper.getBaseUrl()).newBuilder()
                .addQueryParameter("action", action);
        // A null token leaves tokenID out of the URL; query pairs follow the same rules as the
        // form pairs.
        if (tokenID != null) {
            builder.addQueryParameter("tokenID", tokenID);
        }
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                builder.addQueryParameter(query[i], query[i + 1]);
            }
        }
        return builder.build();
    }

    private void send(Request request) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(false, null, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                String text;
                try {
                    ResponseBody body = raw.body();
                    // The body is read in full here, on OkHttp's thread, so the delegate never
                    // touches the network. A missing body becomes empty text.
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    deliver(false, null, null, e.getMessage());
                    return;
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    // not a JSON object: json stays null
                }
                Response<String> response;
                if (raw.isSuccessful()) {
                    response = Response.success(text, raw);
                } else {
                    // Non-2xx answers keep the text as the error body, so the delegate can still
                    // read what the server sent.
                    response = Response.error(ResponseBody.create(MediaType.parse("application/json"), text), raw);
                }
                deliver(true, response, json, raw.message());
            }
        });
    }

    private void deliver(final boolean hasInternet, final Response<String> response, final JSONObject json, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so the delegate may update views directly.
                delegate.requestResults(hasInternet, response, json, message);
            }
        });
    }
}
