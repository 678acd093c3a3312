/*
 * Turns lodging request events posted on the EventBus into server calls for rooms and invites, and
 * posts each outcome on the same bus. Every handler runs on an EventBus background thread and
 * enqueues a single Retrofit call. Any HTTP answer becomes that request's result event carrying
 * the raw response, with InEvent.UnauthorizedEvent posted first on a 401. A call that gets no
 * response posts the shared LodgingErrorEvent. Requests bring their own tokenID, and the invites
 * and room-list results copy back the source string their request carried.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Loads the user's lodging, the invites, the rooms and one room, sends invites, and joins or
 * leaves a room, for bus events. The list results echo the requester's source so each screen
 * takes only its own.
 */
public class LodgingService {

    /**
     * Target of every post made from the callbacks, including the shared error event.
     */
    private EventBus bus;
    /**
     * Retrofit proxy built once and reused by all six handlers.
     */
    private Calls calls;

    /**
     * Asks for the lodging of personID within eventID, and is answered by LodgingPersonResultEvent
     * or LodgingErrorEvent.
     */
    public static class LodgingEventPerson {
        public final String tokenID;
        public final int eventID;
        public final int personID;

        public LodgingEventPerson(String tokenID, int eventID, int personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    public static class LodgingPersonResultEvent {
        public final Response<JsonResponse> response;

        public LodgingPersonResultEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * source is never sent to the server. It only exists to be copied into
     * LodgingInvitesResultEvent, so listeners can ignore answers meant for another requester.
     */
    public static class LodgingInvitesEvent {
        public final String tokenID;
        public final int eventID;
        public final String source;

        public LodgingInvitesEvent(String tokenID, int eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    /**
     * source is the requesting event's value, unchanged, even when the response is a 401 or other
     * failure.
     */
    public static class LodgingInvitesResultEvent {
        public final String source;
        public final Response<List<Lodging>> response;

        public LodgingInvitesResultEvent(String source, Response<List<Lodging>> response) {
            this.source = source;
            this.response = response;
        }
    }

    /**
     * Same shape as the invites request; source is echoed into LodgingListResultEvent and is not
     * part of the query.
     */
    public static class LodgingListEvent {
        public final String tokenID;
        public final int eventID;
        public final String source;

        public LodgingListEvent(String tokenID, int eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    /**
     * The response is wrapped for any status, so the body may be null whenever the code is not
     * 2xx.
     */
    public static class LodgingListResultEvent {
        public final String source;
        public final Response<List<Lodging>> response;

        public LodgingListResultEvent(String source, Response<List<Lodging>> response) {
            this.source = source;
            this.response = response;
        }
    }

    /**
     * Both eventID and personID go into the query string of the invite POST.
     */
    public static class LodgingInviteEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;

        public LodgingInviteEvent(String tokenID, int eventID, int personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    /**
     * Posted for every HTTP answer: 200 with the lodging, 409 when the person already has one,
     * 406 when no room has two free places.
     */
    public static class LodgingInviteSuccessEvent {
        public final Response<Lodging> response;

        public LodgingInviteSuccessEvent(Response<Lodging> response) {
            this.response = response;
        }
    }

    /**
     * Shared by all six handlers and posted only when no HTTP response arrived. It carries neither
     * source nor request data, so a listener cannot tell which call failed.
     */
    public static class LodgingErrorEvent {
    }

    /** One room, for LodgingInnerActivity. */
    public static class LodgingGetEvent {
        public final String tokenID;
        public final int lodgingID;

        public LodgingGetEvent(String tokenID, int lodgingID) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
        }
    }

    public static class LodgingGetResultEvent {
        public final Response<Lodging> response;

        public LodgingGetResultEvent(Response<Lodging> response) {
            this.response = response;
        }
    }

    /** Joins the room (or accepts its invite) when join, else leaves it. */
    public static class LodgingEnrollEvent {
        public final String tokenID;
        public final int lodgingID;
        public final boolean join;

        public LodgingEnrollEvent(String tokenID, int lodgingID, boolean join) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.join = join;
        }
    }

    /**
     * Posted for every HTTP answer: 200 with the room, 409 when joining while in another room,
     * 406 when the room is full.
     */
    public static class LodgingEnrollResultEvent {
        public final boolean join;
        public final Response<Lodging> response;

        public LodgingEnrollResultEvent(boolean join, Response<Lodging> response) {
            this.join = join;
            this.response = response;
        }
    }

    /**
     * Each method maps to one server action chosen by the action query value. A null tokenID is
     * dropped from the URL by Retrofit.
     */
    public interface Calls {

        @GET("?action=lodging.person.get")
        Call<JsonResponse> getPersonLodging(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Query("personID") int personID);

        @GET("?action=lodging.invite.find")
        Call<List<Lodging>> findInvites(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @GET("?action=lodging.find")
        Call<List<Lodging>> findLodgings(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * invite, bind and dismiss are POSTs, but all their parameters still travel in the query
         * string and no body is sent.
         */
        @POST("?action=lodging.invite")
        Call<Lodging> invite(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Query("personID") int personID);

        @GET("?action=lodging.get")
        Call<Lodging> getLodging(@Query("tokenID") String tokenID, @Query("lodgingID") int lodgingID);

        @POST("?action=lodging.bind")
        Call<Lodging> bind(@Query("tokenID") String tokenID, @Query("lodgingID") int lodgingID);

        @POST("?action=lodging.dismiss")
        Call<Lodging> dismiss(@Query("tokenID") String tokenID, @Query("lodgingID") int lodgingID);
    }

    /**
     * The Calls proxy is built once here from NetworkHelper's Retrofit and reused for the
     * instance's lifetime.
     */
    public LodgingService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    /**
     * A null ev would throw before the call is enqueued, so no result or error would follow.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingEventPerson(LodgingEventPerson ev) {
        calls.getPersonLodging(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // UnauthorizedEvent is an extra notice, and the result below is still posted with
                // the same 401 response.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new LodgingPersonResultEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    /**
     * ev is final so the anonymous callback can read ev.source once the response arrives.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInvitesEvent(final LodgingInvitesEvent ev) {
        calls.findInvites(ev.tokenID, ev.eventID).enqueue(new Callback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Echoing ev.source lets each listener keep only the answers to its own request
                // when several screens ask for invites.
                bus.post(new LodgingInvitesResultEvent(ev.source, response));
            }

            @Override
            public void onFailure(Call<List<Lodging>> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingListEvent(final LodgingListEvent ev) {
        calls.findLodgings(ev.tokenID, ev.eventID).enqueue(new Callback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // The list result carries the requester's source in the same way as the invites
                // result.
                bus.post(new LodgingListResultEvent(ev.source, response));
            }

            @Override
            public void onFailure(Call<List<Lodging>> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    /**
     * Refusals such as 409 or 406 are HTTP answers, so they reach onResponse and not onFailure.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInviteEvent(LodgingInviteEvent ev) {
        calls.invite(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<Lodging>() {
            @Override
            public void onResponse(Call<Lodging> call, Response<Lodging> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new LodgingInviteSuccessEvent(response));
            }

            @Override
            public void onFailure(Call<Lodging> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingGetEvent(LodgingGetEvent ev) {
        // Only the room ID is needed; the server resolves the rest from lodgingID and the token.
        calls.getLodging(ev.tokenID, ev.lodgingID).enqueue(new Callback<Lodging>() {
            @Override
            public void onResponse(Call<Lodging> call, Response<Lodging> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new LodgingGetResultEvent(response));
            }

            @Override
            public void onFailure(Call<Lodging> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    /**
     * The endpoint is chosen before enqueueing: join true calls bind, false calls dismiss, both
     * with the same token and lodgingID.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingEnrollEvent(final LodgingEnrollEvent ev) {
        Call<Lodging> call = ev.join ? calls.bind(ev.tokenID, ev.lodgingID) : calls.dismiss(ev.tokenID, ev.lodgingID);
        call.enqueue(new Callback<Lodging>() {
            @Override
            public void onResponse(Call<Lodging> call, Response<Lodging> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // join is copied back so a single result type can tell a listener whether the
                // answer is for joining or leaving.
                bus.post(new LodgingEnrollResultEvent(ev.join, response));
            }

            @Override
            public void onFailure(Call<Lodging> call, Throwable t) {
                // The join flag is not carried here, so after a failed enroll a listener cannot
                // tell whether it was joining or leaving.
                bus.post(new LodgingErrorEvent());
            }
        });
    }
}
