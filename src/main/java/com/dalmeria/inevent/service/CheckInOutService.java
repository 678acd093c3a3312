/*
 * Turns check-in, check-out and statistics request events from the bus into server calls, and
 * posts their answers back onto the same bus. Each request event is caught by a subscriber on an
 * EventBus background thread, which only enqueues a Retrofit call built from the Calls interface;
 * the answer arrives later in a callback. The four check-in and check-out calls share one callback
 * that posts CheckInOutSuccessEvent, while the statistics call has its own callback that posts
 * StatisticsEvent. A 401 answer posts an UnauthorizedEvent first, and the result event follows it
 * either way.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Checks people in and out of the event or one of its activities for bus events. The date is unix
 * seconds as a string. Each answer gives the count present and the ids (as strings) of the people
 * checked in.
 */
public class CheckInOutService {

    /**
     * The bus that delivers the request events and receives every answer posted here; the
     * constructor does not register this object on it.
     */
    private EventBus bus;
    /**
     * Retrofit proxy for the endpoints below, built once in the constructor from the Retrofit
     * instance that NetworkHelper returns.
     */
    private Calls calls;

    /**
     * The four request classes are immutable holders whose fields are copied straight into the
     * query string of the matching call.
     */
    public static class CheckInAtEventEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;
        public final String date;

        public CheckInAtEventEvent(String tokenID, int eventID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }
    }

    public static class CheckOutAtEventEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;
        public final String date;

        public CheckOutAtEventEvent(String tokenID, int eventID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }
    }

    public static class CheckInAtActivityEvent {
        public final String tokenID;
        public final int eventID;
        public final int activityID;
        public final int personID;
        public final String date;

        public CheckInAtActivityEvent(String tokenID, int eventID, int activityID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = activityID;
            this.personID = personID;
            this.date = date;
        }
    }

    public static class CheckOutAtActivityEvent {
        public final String tokenID;
        public final int eventID;
        public final int activityID;
        public final int personID;
        public final String date;

        public CheckOutAtActivityEvent(String tokenID, int eventID, int activityID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = activityID;
            this.personID = personID;
            this.date = date;
        }
    }

    /**
     * The plain body, self = {present, ids}; null when the server gave no body.
     */
    public static class CheckInOutSuccessEvent {
        public final JsonResponse jsonResponse;

        public CheckInOutSuccessEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Asks for the event's check-in counts (EventStatisticsActivity).
     */
    public static class LoadStatisticsEvent {
        public final String tokenID;
        public final int eventID;

        public LoadStatisticsEvent(String tokenID, int eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * self = {present, ids, checkIns, checkOuts}; null when the server gave no body.
     */
    public static class StatisticsEvent {
        public final JsonResponse jsonResponse;

        public StatisticsEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Every parameter, even on the POST calls, goes into the URL query string next to the action,
     * so the POST requests carry no body; a null tokenID or date is left out of the URL, since
     * Retrofit skips null query values.
     */
    public interface Calls {

        @GET("?action=event.checkIn.find")
        Call<JsonResponse> findCheckIns(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @POST("?action=event.checkIn")
        Call<JsonResponse> checkInAtEvent(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                          @Query("personID") int personID, @Query("date") String date);

        @POST("?action=event.checkOut")
        Call<JsonResponse> checkOutAtEvent(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                           @Query("personID") int personID, @Query("date") String date);

        @POST("?action=activity.checkIn")
        Call<JsonResponse> checkInAtActivity(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                             @Query("activityID") int activityID, @Query("personID") int personID,
                                             @Query("date") String date);

        @POST("?action=activity.checkOut")
        Call<JsonResponse> checkOutAtActivity(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                              @Query("activityID") int activityID, @Query("personID") int personID,
                                              @Query("date") String date);
    }

    /**
     * The Calls proxy is created here, so NetworkHelper.getRetrofit() must already return a usable
     * instance when a service is constructed.
     */
    public CheckInOutService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    /**
     * Every HTTP answer gives a CheckInOutSuccessEvent with the body (null unless 2xx). The scanner
     * reads no error event, so a transport failure posts nothing.
     */
    private final Callback<JsonResponse> callback = new Callback<JsonResponse>() {
        @Override
        public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
            // A 401 still falls through to the success event below, which then carries null, so
            // listeners get both the sign-out signal and an empty result.
            if (response.code() == 401) {
                bus.post(new InEvent.UnauthorizedEvent());
            }
            // Both checks matter: a 200 whose body has no self part also posts null. For example,
            // a 500 gives a null body and a 200 with self missing gives null, and only a body with
            // self set is passed on.
            JsonResponse body = response.body();
            bus.post(new CheckInOutSuccessEvent((body != null && body.self != null) ? body : null));
        }

        @Override
        public void onFailure(Call<JsonResponse> call, Throwable t) {
        }
    };

    /**
     * Runs on an EventBus background thread rather than the poster's, and returns as soon as the
     * call is enqueued; the answer comes through the callback created here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadStatisticsEvent(LoadStatisticsEvent ev) {
        calls.findCheckIns(ev.tokenID, ev.eventID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                JsonResponse body = response.body();
                bus.post(new StatisticsEvent((body != null && body.self != null) ? body : null));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                // Unlike the shared check-in callback, a transport failure here still posts a null
                // result, so a screen waiting for statistics gets an answer.
                bus.post(new StatisticsEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckInAtEventEvent(CheckInAtEventEvent ev) {
        // All four check-in and check-out handlers pass the same shared callback, so the success
        // event cannot tell which request or person it answers; two requests in flight give two
        // events, in the order their answers complete.
        calls.checkInAtEvent(ev.tokenID, ev.eventID, ev.personID, ev.date).enqueue(callback);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckOutAtEventEvent(CheckOutAtEventEvent ev) {
        calls.checkOutAtEvent(ev.tokenID, ev.eventID, ev.personID, ev.date).enqueue(callback);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckInAtActivityEvent(CheckInAtActivityEvent ev) {
        calls.checkInAtActivity(ev.tokenID, ev.eventID, ev.activityID, ev.personID, ev.date).enqueue(callback);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckOutAtActivityEvent(CheckOutAtActivityEvent ev) {
        calls.checkOutAtActivity(ev.tokenID, ev.eventID, ev.activityID, ev.personID, ev.date).enqueue(callback);
    }
}
