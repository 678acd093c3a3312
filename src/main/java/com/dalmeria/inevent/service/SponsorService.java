/*
 * Maps sponsor request events onto three server actions and posts the results on the same bus. The
 * sponsor list answers with SponsorListEvent for every status, or with SponsorErrorEvent on a
 * transport failure. Lead creation reports only a 401. Lead rating reports a 401 and any failed
 * rating. Each handler runs on an EventBus background thread and enqueues one Retrofit call.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;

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
 * Loads the event's sponsors by category and records a sponsor's leads and their ratings, for bus
 * events.
 */
public class SponsorService {

    private EventBus bus;
    private Calls calls;

    /**
     * Takes the raw token, unlike the Person-based events; event must be non-null.
     */
    public static class LoadSponsorListEvent {
        public final String tokenID;
        public final Event event;

        public LoadSponsorListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    /**
     * Items are {self: {category, index, sponsors: [...]}}.
     */
    public static class SponsorListEvent {
        public final Response<List<JsonResponse>> response;

        public SponsorListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * Posted only when the list request gets no HTTP answer.
     */
    public static class SponsorErrorEvent {
    }

    /**
     * Records personID as a lead of the event with the given source. Only a 401 answer produces an
     * event.
     */
    public static class AddLeadEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;
        public final String source;

        public AddLeadEvent(String tokenID, int eventID, int personID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.source = source;
        }
    }

    /**
     * user supplies the token; a null user means no tokenID is sent. lead and event are read
     * directly, so they must be non-null.
     */
    public static class QualifyLeadEvent {
        public final Person user;
        public final Person lead;
        public final Event event;
        public final int rating;

        public QualifyLeadEvent(Person user, Person lead, Event event, int rating) {
            this.user = user;
            this.lead = lead;
            this.event = event;
            this.rating = rating;
        }
    }

    /**
     * Posted for a non-2xx rating answer or a transport failure.
     */
    public static class QualifyLeadEventError {
    }

    public interface Calls {

        @GET("?action=sponsor.find")
        Call<List<JsonResponse>> findSponsors(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @POST("?action=sponsor.lead.create")
        Call<JsonElement> addLead(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                  @Query("personID") int personID, @Query("source") String source);

        @POST("?action=sponsor.lead.rate")
        Call<JsonElement> rateLead(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                   @Query("personID") int personID, @Query("rating") int rating);
    }

    public SponsorService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorListEvent(LoadSponsorListEvent ev) {
        calls.findSponsors(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // A 401 posts UnauthorizedEvent and then still posts the SponsorListEvent, whose
                // body is null.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new SponsorListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAddLeadEvent(AddLeadEvent ev) {
        calls.addLead(ev.tokenID, ev.eventID, ev.personID, ev.source).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Only a 401 is reported; any other outcome posts nothing.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQualifyLeadEvent(QualifyLeadEvent ev) {
        String tokenID = (ev.user != null) ? ev.user.getTokenID() : null;
        calls.rateLead(tokenID, ev.event.getEventID(), ev.lead.getPersonID(), ev.rating).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // A 401 posts UnauthorizedEvent and then QualifyLeadEventError. A 500 posts only
                // the error, and a 200 posts nothing.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (!response.isSuccessful()) {
                    bus.post(new QualifyLeadEventError());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new QualifyLeadEventError());
            }
        });
    }
}
