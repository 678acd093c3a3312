/*
 * Serves the event screens through the bus: each request event is handled on an EventBus
 * background thread that enqueues one Retrofit call and returns. Most answers are posted back as a
 * result event carrying the whole Retrofit Response, so subscribers check the code and a null body
 * themselves; several handlers post the same result type with a null response after a transport
 * failure. Company and event tool settings are not posted but stored, in GlobalContents or the
 * database. The badge list is stored only when a BadgeListSaveEvent hands a loaded response back.
 * tokenOf turns a missing person into a null token.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Loads the event, its badges, its tool settings and its badge-printer settings, enrols the
 * user in an event and sends messages, for bus events.
 */
public class EventService {

    /**
     * The same bus carries the requests in and the results out; results are posted from inside the
     * Retrofit callbacks.
     */
    private EventBus bus;
    private Calls calls;

    /**
     * The company's events, for the start screen; no sign-in is needed.
     */
    public static class LoadEventListEvent {
        public final int companyID;

        public LoadEventListEvent(int companyID) {
            this.companyID = companyID;
        }
    }

    /**
     * The response to LoadEventListEvent, or null after a transport failure.
     */
    public static class EventListEvent {
        /**
         * Holds the raw Response even for error codes, so a 404 or 500 arrives with a null body
         * and the status in code().
         */
        public final Response<List<Event>> response;

        public EventListEvent(Response<List<Event>> response) {
            this.response = response;
        }
    }

    /**
     * The company's switches and tabs, kept as the app's CompanyTool; no sign-in is needed.
     */
    public static class LoadCompanyToolEvent {
        public final int companyID;
        /**
         * Needed only to store the parsed tool through GlobalContents once the answer is in.
         */
        public final Context context;

        public LoadCompanyToolEvent(int companyID, Context context) {
            this.companyID = companyID;
            this.context = context;
        }
    }

    public static class LoadEvent {
        public final Person person;
        public final Event event;

        public LoadEvent(Person person, Event event) {
            this.person = person;
            this.event = event;
        }
    }

    /**
     * Posted for every HTTP answer; a null body means the event could not be loaded.
     */
    public static class EventLoaded {
        public final Response<Event> response;

        public EventLoaded(Response<Event> response) {
            this.response = response;
        }
    }

    /**
     * Posted instead of EventLoaded when the call fails in transport, so every EventLoaded carries
     * a non-null response.
     */
    public static class EventErrorEvent {
    }

    /**
     * Enrols the user in the event (EventEnrollmentActivity, after the QR-code sign-in).
     */
    public static class EnrollEvent {
        public final Person person;
        public final Event event;

        public EnrollEvent(Person person, Event event) {
            this.person = person;
            this.event = event;
        }
    }

    /**
     * The response to EnrollEvent (the event), or null after a transport failure.
     */
    public static class EventEnrolledEvent {
        public final Response<Event> response;

        public EventEnrolledEvent(Response<Event> response) {
            this.response = response;
        }
    }

    public static class LoadBadgesEvent {
        public final Person person;
        public final Event event;

        public LoadBadgesEvent(Person person, Event event) {
            this.person = person;
            this.event = event;
        }
    }

    public static class BadgeListEvent {
        public final Response<List<Badge>> response;

        public BadgeListEvent(Response<List<Badge>> response) {
            this.response = response;
        }
    }

    /**
     * Carries a badge response back to onBadgeListSaveEvent, together with the context the
     * database helper needs; a null response or a null body stores nothing.
     */
    public static class BadgeListSaveEvent {
        public final Response<List<Badge>> response;
        public final Context context;

        public BadgeListSaveEvent(Response<List<Badge>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * Loads the event's tool settings into the database; the token is taken from the authenticated
     * user in GlobalContents, not from this event.
     */
    public static class LoadEventTool {
        public final Event event;
        public final Context context;

        public LoadEventTool(Event event, Context context) {
            this.event = event;
            this.context = context;
        }
    }

    public static class LoadEventPrinter {
        public final Person user;
        public final Event event;

        public LoadEventPrinter(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Posted for every HTTP answer, and with a null-bodied response on a transport failure too,
     * so the waiting printer screen always gets its settings or the placeholder.
     */
    public static class EventPrinterLoaded {
        public final Response<EventPrinter> response;

        public EventPrinterLoaded(Response<EventPrinter> response) {
            this.response = response;
        }
    }

    /**
     * The event's messages for the notifications screen; the user may be null.
     */
    public static class LoadNotificationsEvent {
        public final Person user;
        public final Event event;

        public LoadNotificationsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * The response to LoadNotificationsEvent: messages {messageID, title, text, date (unix s)},
     * newest first; null after a transport failure.
     */
    public static class NotificationListEvent {
        public final Response<List<JsonObject>> response;

        public NotificationListEvent(Response<List<JsonObject>> response) {
            this.response = response;
        }
    }

    /**
     * A message to a person (personID) or to the people enrolled in an activity (activityID); the
     * other id is null.
     */
    public static class SendMessageEvent {
        public final Person user;
        public final Event event;
        /**
         * Boxed so that one of the two ids can be null; a null id is left out of the form body,
         * since Retrofit skips null fields.
         */
        public final Integer personID;
        public final Integer activityID;
        public final String message;

        public SendMessageEvent(Person user, Event event, Integer personID, Integer activityID, String message) {
            this.user = user;
            this.event = event;
            this.personID = personID;
            this.activityID = activityID;
            this.message = message;
        }
    }

    /** The response to SendMessageEvent; null after a transport failure. */
    public static class MessageSentEvent {
        public final Response<JsonElement> response;

        public MessageSentEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public interface Calls {

        @GET("?action=event.message.find")
        Call<List<JsonObject>> findMessages(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * Form-encoded: personID, activityID and message travel in the request body, while tokenID
         * and eventID stay in the query string.
         */
        @FormUrlEncoded
        @POST("?action=event.message.create")
        Call<JsonElement> createMessage(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                @Field("personID") Integer personID, @Field("activityID") Integer activityID, @Field("message") String message);

        /**
         * findEvents and getCompanyTool take no token, which matches the two request events that
         * need no sign-in.
         */
        @GET("?action=event.find")
        Call<List<Event>> findEvents(@Query("companyID") int companyID);

        @GET("?action=company.tool.get")
        Call<JsonElement> getCompanyTool(@Query("companyID") int companyID);

        @GET("?action=event.get")
        Call<Event> getEvent(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * A POST with every parameter in the query string and no body; the answer is read as the
         * event itself.
         */
        @POST("?action=event.enroll")
        Call<Event> enroll(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @GET("?action=event.badge.find")
        Call<List<Badge>> findBadges(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @GET("?action=event.tool.get")
        Call<EventTool> getEventTool(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        @GET("?action=event.printer.get")
        Call<EventPrinter> getEventPrinter(@Query("tokenID") String tokenID, @Query("eventID") int eventID);
    }

    public EventService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    /**
     * A null person yields a null token, which Retrofit then leaves out of the query, so the
     * request carries no tokenID at all.
     */
    private static String tokenOf(Person person) {
        return (person != null) ? person.getTokenID() : null;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventListEvent(LoadEventListEvent ev) {
        calls.findEvents(ev.companyID).enqueue(new Callback<List<Event>>() {
            @Override
            public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                // There is no 401 check here or in onEnrollEvent; any status, including an error
                // with a null body, is passed on unchanged.
                bus.post(new EventListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Event>> call, Throwable t) {
                bus.post(new EventListEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotificationsEvent(LoadNotificationsEvent ev) {
        // ev.event must not be null, because its id is read before the call is built; ev.user may
        // be null.
        calls.findMessages(tokenOf(ev.user), ev.event.getEventID()).enqueue(new Callback<List<JsonObject>>() {
            @Override
            public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new NotificationListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                bus.post(new NotificationListEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendMessageEvent(SendMessageEvent ev) {
        calls.createMessage(tokenOf(ev.user), ev.event.getEventID(), ev.personID, ev.activityID, ev.message).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Posted for every status, including a 401 after the UnauthorizedEvent; a
                // subscriber tells success from rejection by code().
                bus.post(new MessageSentEvent(response));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new MessageSentEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(LoadEvent ev) {
        calls.getEvent(tokenOf(ev.person), ev.event.getEventID()).enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Any status other than 200 leaves the body null, which callers read as failure.
                bus.post(new EventLoaded(response));
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                // Unlike the other handlers, a failure here posts a separate event type rather
                // than a null-carrying EventLoaded.
                bus.post(new EventErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollEvent(EnrollEvent ev) {
        calls.enroll(tokenOf(ev.person), ev.event.getEventID()).enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                bus.post(new EventEnrolledEvent(response));
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                bus.post(new EventEnrolledEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBadgesEvent(LoadBadgesEvent ev) {
        calls.findBadges(tokenOf(ev.person), ev.event.getEventID()).enqueue(new Callback<List<Badge>>() {
            @Override
            public void onResponse(Call<List<Badge>> call, Response<List<Badge>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // BadgeListEvent carries the response as it is; storing the badges is a separate
                // step through BadgeListSaveEvent.
                bus.post(new BadgeListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Badge>> call, Throwable t) {
                // The screen keeps the badges it read from the database.
            }
        });
    }

    /**
     * Replaces the stored badges with the ones received. A null body keeps the stored ones. One save
     * at a time: two refreshes close together would otherwise insert the same rows twice.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onBadgeListSaveEvent(BadgeListSaveEvent ev) {
        // For example, a 200 with an empty list passes this check, so all stored badges are
        // deleted and none are inserted; an error response has a null body and leaves the table as
        // it was.
        if (ev.response == null || ev.response.body() == null) {
            return;
        }
        try {
            Dao<Badge, Integer> dao = ContentHelper.getDbHelper(ev.context).getBadgeDao();
            // The delete builder has no where clause, so every row of the Badge table, for all
            // events, is removed before the new list is written.
            dao.deleteBuilder().delete();
            for (Badge badge : ev.response.body()) {
                // createOrUpdate matches on the DAO's Integer id, so a list that repeats a badge
                // id leaves one row holding the later values.
                dao.createOrUpdate(badge);
            }
        } catch (SQLException e) {
            // An SQLException ends the loop and is only printed; rows written before it stay, and
            // nothing is posted on success or on error.
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadCompanyTool(final LoadCompanyToolEvent ev) {
        calls.getCompanyTool(ev.companyID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Nothing is posted for either outcome; a non-200 or empty answer leaves the
                // current CompanyTool in place.
                if (response.code() == 200 && response.body() != null) {
                    // The JsonElement is written back to a JSON string so that
                    // CompanyTool.fromJson can parse it itself.
                    GlobalContents.setCompanyTool(ev.context, CompanyTool.fromJson(response.body().toString()));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // The stored tool, or the defaults, stay in use.
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventTool(final LoadEventTool ev) {
        // With nobody signed in, tokenOf gives null and no tokenID is sent.
        Person user = GlobalContents.getGlobalContents(ev.context).getAuthenticatedUser();
        calls.getEventTool(tokenOf(user), ev.event.getEventID()).enqueue(new Callback<EventTool>() {
            @Override
            public void onResponse(Call<EventTool> call, Response<EventTool> response) {
                if (response.code() == 200 && response.body() != null) {
                    try {
                        // createOrUpdate replaces a stored row with the same id, so repeated loads
                        // keep one row per tool id; nothing is posted afterwards.
                        ContentHelper.getDbHelper(ev.context).getEventToolDao().createOrUpdate(response.body());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<EventTool> call, Throwable t) {
                // The stored tool, or the screen's default, stays in use.
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPrinter(LoadEventPrinter ev) {
        calls.getEventPrinter(tokenOf(ev.user), ev.event.getEventID()).enqueue(new Callback<EventPrinter>() {
            @Override
            public void onResponse(Call<EventPrinter> call, Response<EventPrinter> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Also posted for a 401, after the UnauthorizedEvent, so the printer screen still
                // gets an answer.
                bus.post(new EventPrinterLoaded(response));
            }

            // Response.error accepts only a status of 400 or more and always gives a null body();
            // here it is built with 503 and an empty error body that has no media type.
            @Override
            public void onFailure(Call<EventPrinter> call, Throwable t) {
                // The printer screen waits for an answer, so a failure is handed on as a response
                // without a body, which makes it use the placeholder settings.
                bus.post(new EventPrinterLoaded(Response.<EventPrinter>error(503,
                        ResponseBody.create(null, ""))));
            }
        });
    }
}
