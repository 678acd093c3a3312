/*
 * Turns gamification request events posted on the EventBus into server calls, and posts each
 * outcome back on that same bus. Each handler runs off the posting thread and enqueues one
 * Retrofit call through the shared Calls proxy. Any HTTP answer, whatever its status, comes back
 * as a result event wrapping the raw response. A 401 posts InEvent.UnauthorizedEvent first, and a
 * call that gets no response posts a bodiless error event. The handlers only run once the instance
 * is registered on an EventBus.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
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
 * Loads the gamification ranking, the event's tasks and a task's people, and marks a task done,
 * for bus events.
 */
public class GamingService {

    /**
     * Every result, error and UnauthorizedEvent is posted here from the Retrofit callbacks, so
     * listeners must be on this same bus.
     */
    private EventBus bus;
    /**
     * Retrofit proxy created once in the constructor; all four handlers send their requests
     * through it.
     */
    private Calls calls;

    /**
     * user may be null, which sends no tokenID, but event must not be, since its ID is read before
     * the request is built.
     */
    public static class LoadGamificationLeaderboard {
        public final Person user;
        public final Event event;

        public LoadGamificationLeaderboard(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Built for every HTTP status, so a listener has to check response.code() and allow for a null
     * body itself.
     */
    public static class GamificationLeaderboardLoaded {
        public final Response<List<JsonResponse>> response;

        public GamificationLeaderboardLoaded(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * Carries no cause; a listener only learns that the ranking request got no response at all.
     */
    public static class LoadGamificationLeaderboardError {
    }

    /**
     * selection is forwarded unchanged as the selection query parameter, and a null value is
     * simply left out of the URL by Retrofit.
     */
    public static class LoadGamingTaskPersons {
        public final Person user;
        public final GamificationTask task;
        public final String selection;

        public LoadGamingTaskPersons(Person user, GamificationTask task, String selection) {
            this.user = user;
            this.task = task;
            this.selection = selection;
        }
    }

    /**
     * Like the other loaded events, wraps the raw response, so a 401 or 500 arrives here too, with
     * a null body.
     */
    public static class LoadTaskPersonLoaded {
        public final Response<List<Person>> personList;

        public LoadTaskPersonLoaded(Response<List<Person>> personList) {
            this.personList = personList;
        }
    }

    public static class LoadTaskPersonError {
    }

    /**
     * task must not be null, because its gamificationID is read before the request is made.
     */
    public static class BindGamingTask {
        public final Person user;
        public final GamificationTask task;

        public BindGamingTask(Person user, GamificationTask task) {
            this.user = user;
            this.task = task;
        }
    }

    /**
     * Carries the very task instance that was posted, so the screen can update it in place.
     */
    public static class GamingTaskBinded {
        public final Response<JsonElement> response;
        public final GamificationTask gamificationTask;

        public GamingTaskBinded(Response<JsonElement> response, GamificationTask gamificationTask) {
            this.response = response;
            this.gamificationTask = gamificationTask;
        }
    }

    public static class GamingTaskBindedError {
    }

    /** The event's tasks, with the user's done and confirmed state (GamingActivity). */
    public static class LoadGamificationTasks {
        public final Person user;
        public final Event event;

        public LoadGamificationTasks(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class GamificationTasksLoaded {
        public final Response<List<GamificationTask>> response;

        public GamificationTasksLoaded(Response<List<GamificationTask>> response) {
            this.response = response;
        }
    }

    public static class LoadGamificationTasksError {
    }

    /**
     * All four endpoints share the Retrofit base URL and differ only in the action query value;
     * the token always travels as tokenID.
     */
    public interface Calls {

        @GET("?action=gamification.ranking")
        Call<List<JsonResponse>> getRanking(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @GET("?action=gamification.person.find")
        Call<List<Person>> findTaskPeople(@Query("tokenID") String tokenID, @Query("gamificationID") int gamificationID,
                                          @Query("selection") String selection);

        @GET("?action=gamification.find")
        Call<List<GamificationTask>> findTasks(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * The only POST here, yet its parameters still go in the query string and there is no
         * request body.
         */
        @POST("?action=gamification.bind")
        Call<JsonElement> bindTask(@Query("tokenID") String tokenID, @Query("gamificationID") int gamificationID);
    }

    /**
     * The proxy is built once here, so the Retrofit instance NetworkHelper returns at construction
     * time is the one used for every later request.
     */
    public GamingService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    private static String tokenOf(Person person) {
        return (person != null) ? person.getTokenID() : null;
    }

    /**
     * ASYNC makes EventBus call this on a background thread; enqueue returns at once and the
     * outcome arrives later in a callback. A null event throws here before any request is made, so
     * neither a result nor an error is posted.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamificationLeaderboard(LoadGamificationLeaderboard ev) {
        calls.getRanking(tokenOf(ev.user), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // The 401 notice comes before the result, not instead of it. Result listeners
                // still get the failed response and must check its code.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GamificationLeaderboardLoaded(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // Only calls with no usable response end up here, such as network errors or a body
                // that cannot be converted. 4xx and 5xx answers go to onResponse.
                bus.post(new LoadGamificationLeaderboardError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamingTaskPersons(LoadGamingTaskPersons ev) {
        calls.findTaskPeople(tokenOf(ev.user), ev.task.getGamificationID(), ev.selection).enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new LoadTaskPersonLoaded(response));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new LoadTaskPersonError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindGamingTask(final BindGamingTask ev) {
        // ev is final so the callback can still reach it and return the same task object it was
        // asked to bind.
        calls.bindTask(tokenOf(ev.user), ev.task.getGamificationID()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GamingTaskBinded(response, ev.task));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GamingTaskBindedError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamificationTasks(LoadGamificationTasks ev) {
        calls.findTasks(tokenOf(ev.user), ev.event.getEventID()).enqueue(new Callback<List<GamificationTask>>() {
            @Override
            public void onResponse(Call<List<GamificationTask>> call, Response<List<GamificationTask>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // An empty task list and a failed status both arrive in the same event type, and
                // only the code and body tell them apart.
                bus.post(new GamificationTasksLoaded(response));
            }

            @Override
            public void onFailure(Call<List<GamificationTask>> call, Throwable t) {
                bus.post(new LoadGamificationTasksError());
            }
        });
    }
}
