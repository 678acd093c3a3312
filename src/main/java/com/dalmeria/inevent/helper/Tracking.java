package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Analytics: screens and actions are queued with track, and dispatch uploads the queue in one
 * request, POST ?action=tracking.create&tokenID with the field content = a JSON array of
 * {eventID, action, targetID, time (ms)}. A batch the server could not be reached for goes back
 * to the queue.
 */
public class Tracking {

    private static Tracking instance;

    private final Context context;
    private final List<Data> queue = new ArrayList<>();

    public static class Data {
        public final int eventID;
        public final String action;
        public final int targetID;
        public final long timeMillis;

        /** targetID is a personID, activityID, meetingID or materialID, or 0. */
        public Data(int eventID, String action, int targetID, long timeMillis) {
            this.eventID = eventID;
            this.action = action;
            this.targetID = targetID;
            this.timeMillis = timeMillis;
        }
    }

    public interface Calls {
        @FormUrlEncoded
        @POST("?action=tracking.create")
        Call<ResponseBody> create(@Query("tokenID") String tokenID, @Field("content") String content);
    }

    private Tracking(Context context) {
        this.context = context;
    }

    public static synchronized Tracking getInstance(Context ctx) {
        if (instance == null) {
            instance = new Tracking(ctx.getApplicationContext());
        }
        return instance;
    }

    public synchronized void track(Data data) {
        queue.add(data);
    }

    public void dispatch() {
        final List<Data> batch;
        synchronized (this) {
            if (queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(queue);
            queue.clear();
        }

        JsonArray content = new JsonArray();
        for (Data data : batch) {
            JsonObject item = new JsonObject();
            item.addProperty("eventID", data.eventID);
            item.addProperty("action", data.action);
            item.addProperty("targetID", data.targetID);
            item.addProperty("time", data.timeMillis);
            content.add(item);
        }

        Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        String tokenID = (user != null) ? user.getTokenID() : null;

        Calls calls = NetworkHelper.getRetrofit().create(Calls.class);
        calls.create(tokenID, content.toString()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Answered: the batch is done, whatever the status, so a refused batch is not
                // sent again and again.
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                requeue(batch);
            }
        });
    }

    private synchronized void requeue(List<Data> batch) {
        queue.addAll(0, batch);
    }
}
