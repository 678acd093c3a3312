/*
 * Connects an event bus to a remote feedback API. Each request event (activity, selection,
 * meeting, single feedback, or an answer) is received on a background thread, turned into a
 * Retrofit call through the shared Calls proxy, and its outcome is posted back to the same bus.
 * The four fetch handlers share one mapping: status 401 becomes InEvent.UnauthorizedEvent, exactly
 * 200 becomes a Got*Event wrapping the raw response, any other status becomes
 * NoFeedbackAvaibleEvent, and a call that fails with no response becomes GetFeedbackErrorEvent.
 * The handlers only fire once this object is registered on the bus.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class FeedbackService {

    /**
     * Values a caller can put in GetActivityFeedbackBySelectionEvent.selection; they are sent
     * unchanged as the selection query parameter.
     */
    public static final String SELECTION_PREQUALIFY = "preQualify";
    public static final String SELECTION_EVENT = "event";

    private EventBus bus;
    /**
     * Retrofit proxy built once in the constructor and reused by every handler.
     */
    private Calls calls;

    public static class GetActivityFeedbackEvent {
        public final Person person;
        public final Integer activityId;

        public GetActivityFeedbackEvent(Person person, Integer activityId) {
            this.person = person;
            this.activityId = activityId;
        }
    }

    /**
     * Carries the whole Response rather than a parsed model, so subscribers read and interpret
     * response.body() themselves.
     */
    public static class GotActivityFeedbackEvent {
        public final Response<JsonElement> response;

        public GotActivityFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    /**
     * Only request whose selection is echoed back in the negative events, so a subscriber asking
     * for several selections can tell which one failed.
     */
    public static class GetActivityFeedbackBySelectionEvent {
        public final Person person;
        public final String eventId;
        public final String selection;

        public GetActivityFeedbackBySelectionEvent(Person person, String eventId, String selection) {
            this.person = person;
            this.eventId = eventId;
            this.selection = selection;
        }
    }

    public static class GotActivityFeedbackBySelectionEvent {
        public final Response<JsonElement> response;

        public GotActivityFeedbackBySelectionEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetMeetingFeedbackEvent {
        public final Person person;
        public final String meetingId;

        public GetMeetingFeedbackEvent(Person person, String meetingId) {
            this.person = person;
            this.meetingId = meetingId;
        }
    }

    public static class GotMeetingFeedbackEvent {
        public final Response<JsonElement> response;

        public GotMeetingFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetSingleFeedbackEvent {
        public final Person person;
        public final String feedbackID;

        public GetSingleFeedbackEvent(Person person, String feedbackID) {
            this.person = person;
            this.feedbackID = feedbackID;
        }
    }

    public static class GotSingleFeedbackEvent {
        public final Response<JsonElement> response;

        public GotSingleFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    /**
     * t is the transport or conversion failure from onFailure; selection is null unless the failed
     * request was a selection request.
     */
    public static class GetFeedbackErrorEvent {
        public final Throwable t;
        public final String selection;

        public GetFeedbackErrorEvent(Throwable t, String selection) {
            this.t = t;
            this.selection = selection;
        }
    }

    /**
     * Posted for any status other than 200 and 401, including other 2xx codes such as 204.
     */
    public static class NoFeedbackAvaibleEvent {
        public final String selection;

        public NoFeedbackAvaibleEvent(String selection) {
            this.selection = selection;
        }
    }

    /**
     * content travels as a form field in the POST body, while the token stays in the query string.
     */
    public static class AnswerFeedbackEvent {
        public final Person person;
        public final String content;

        public AnswerFeedbackEvent(Person person, String content) {
            this.person = person;
            this.content = content;
        }
    }

    public static class AnswerFeedbackErrorEvent {
    }

    public static class AnsweredFeedbackEvent {
    }

    /**
     * All four lookups hit the same feedback.find action and differ only in which query parameter
     * names the scope (activity, event plus selection, meeting, or one feedback).
     */
    public interface Calls {

        @GET("?action=feedback.find")
        Call<JsonElement> getActivityFeedback(@Query("tokenID") String tokenID, @Query("activityID") Integer activityId);

        @GET("?action=feedback.find")
        Call<JsonElement> getFeedbackBySelection(@Query("tokenID") String tokenID, @Query("eventID") String eventId, @Query("selection") String selection);

        @GET("?action=feedback.find")
        Call<JsonElement> getMeetingFeedback(@Query("tokenID") String tokenID, @Query("meetingID") String meetingId);

        @GET("?action=feedback.find")
        Call<JsonElement> getSingleFeedback(@Query("tokenID") String tokenID, @Query("feedbackID") String feedbackId);

        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(@Query("tokenID") String tokenID, @Field("content") String content);
    }

    /**
     * The bus is the only channel back to callers; no handler returns a value.
     */
    public FeedbackService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    /**
     * ASYNC mode makes EventBus run this on a pool thread, never the posting thread; enqueue
     * returns at once and the result arrives later through the callback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetActivityFeedbackEvent(GetActivityFeedbackEvent ev) {
        // A missing person yields a null token instead of a NullPointerException, so the request
        // goes out without a tokenID and the server's 401 reports it.
        String tokenID = (ev.person != null) ? ev.person.getTokenID() : null;
        calls.getActivityFeedback(tokenID, ev.activityId).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // 401 is tested first so an expired session always triggers the global
                // unauthorized flow; for example a 404 falls through both tests and posts
                // NoFeedbackAvaibleEvent(null).
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                else if (response.code() == 200) {
                    bus.post(new GotActivityFeedbackEvent(response));
                }
                else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Reached only when no HTTP response was obtained, so it is kept apart from the
                // status-based NoFeedbackAvaibleEvent.
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });

    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetActivityFeedbackBySelectionEvent(GetActivityFeedbackBySelectionEvent ev) {
        String tokenID = (ev.person != null) ? ev.person.getTokenID() : null;
        calls.getFeedbackBySelection(tokenID, ev.eventId, ev.selection).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                else if (response.code() == 200){
                    bus.post(new GotActivityFeedbackBySelectionEvent(response));
                }
                else {
                    // For example a 500 for selection "preQualify" posts
                    // NoFeedbackAvaibleEvent("preQualify").
                    bus.post(new NoFeedbackAvaibleEvent(ev.selection));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, ev.selection));
            }
        });

    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMeetingFeedbackEvent(GetMeetingFeedbackEvent ev) {
        String tokenID = (ev.person != null) ? ev.person.getTokenID() : null;
        // Same status mapping as the activity lookup, scoped by meetingID.
        calls.getMeetingFeedback(tokenID, ev.meetingId).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                else if (response.code() == 200){
                    bus.post(new GotMeetingFeedbackEvent(response));
                }
                else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetSingleFeedbackEvent(GetSingleFeedbackEvent ev) {
        String tokenID = (ev.person != null) ? ev.person.getTokenID() : null;
        // Same status mapping, fetching one feedback by its feedbackID.
        calls.getSingleFeedback(tokenID, ev.feedbackID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                else if (response.code() == 200) {
                    bus.post(new GotSingleFeedbackEvent(response));
                }
                else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedback(AnswerFeedbackEvent ev) {
        // Unlike the lookups, any 2xx counts as success here.
        String tokenID = (ev.person != null) ? ev.person.getTokenID() : null;
        calls.answerFeedback(tokenID, ev.content).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // A 401 posts UnauthorizedEvent, a 2xx AnsweredFeedbackEvent, and any other status
                // (like a transport failure) AnswerFeedbackErrorEvent.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                else if (response.isSuccessful()) bus.post(new AnsweredFeedbackEvent());
                else bus.post(new AnswerFeedbackErrorEvent());
            }
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Posts the same event as a non-2xx status, so subscribers cannot tell a network
                // failure from a rejected answer.
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });
    }
}
