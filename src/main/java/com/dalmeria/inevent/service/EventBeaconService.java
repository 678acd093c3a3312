/*
 * Fetches the event's beacon list and reports beacon actions to the server, both started by bus
 * events handled on EventBus background threads. The load posts a BeaconsEventLoaded for each
 * outcome. That event carries a null list on any non-200 answer or transport failure, and on a 401
 * it follows an UnauthorizedEvent. The register call posts nothing back.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Beacon;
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
 * Loads the event's beacons and registers that a beacon's message was received, for bus events.
 */
public class EventBeaconService {

    private EventBus bus;
    private Calls calls;

    /**
     * Both fields go into the query string of findBeacons; a null tokenID is left out of the URL.
     */
    public static class LoadBeaconsEvent {
        public final String tokenID;
        public final int eventID;

        public LoadBeaconsEvent(String tokenID, int eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * The beacon list, or null when it could not be loaded (the beacon service then retries).
     */
    public static class BeaconsEventLoaded {
        public final List<Beacon> jsonResponse;

        public BeaconsEventLoaded(List<Beacon> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class RegisterBeaconEvent {
        public final String tokenID;
        public final int beaconActionID;

        public RegisterBeaconEvent(String tokenID, int beaconActionID) {
            this.tokenID = tokenID;
            this.beaconActionID = beaconActionID;
        }
    }

    public interface Calls {

        @GET("?action=event.beacon.find")
        Call<List<Beacon>> findBeacons(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * The beaconActionID goes in the query string, and the answer is read into a generic
         * JsonElement that no code here looks at.
         */
        @POST("?action=event.beacon.register")
        Call<JsonElement> registerBeacon(@Query("tokenID") String tokenID, @Query("beaconActionID") int beaconActionID);
    }

    public EventBeaconService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBeaconsEvent(LoadBeaconsEvent ev) {
        calls.findBeacons(ev.tokenID, ev.eventID).enqueue(new Callback<List<Beacon>>() {
            @Override
            public void onResponse(Call<List<Beacon>> call, Response<List<Beacon>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Only an exact 200 passes the list on: a 201, a 204 or a 401 all post null, just
                // as a transport failure does.
                bus.post(new BeaconsEventLoaded(response.code() == 200 ? response.body() : null));
            }

            @Override
            public void onFailure(Call<List<Beacon>> call, Throwable t) {
                bus.post(new BeaconsEventLoaded(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRegisterBeaconEvent(RegisterBeaconEvent ev) {
        // Both callback methods are empty, so neither a 401 nor a failure of this call reaches the
        // bus.
        calls.registerBeacon(ev.tokenID, ev.beaconActionID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }
}
