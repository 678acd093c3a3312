/*
 * Turns person request events from the bus into calls on the server's person actions, then posts
 * each answer back on the same bus. Each @Subscribe handler runs on an EventBus background thread
 * and builds one Retrofit call from the Calls interface. It enqueues that call, and the callback
 * posts a result event; for several requests an InEvent.UnauthorizedEvent comes first when the
 * status is 401. Two answers are also written locally before their result is posted: a QR sign-in
 * stores the found person as the authenticated user, and a people list is saved into the Person
 * table. Print logging and device binding post nothing back.
 */
package com.dalmeria.inevent.service;

import android.content.Context;
import android.provider.Settings;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.concurrent.Callable;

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
 * Loads people (the signed-in user, a scanned attendee, the event's whole list) and sends the
 * person-related notices (badge printed, device bound) for bus events.
 */
public class PersonService {

    private EventBus bus;
    /**
     * Retrofit proxy built once in the constructor. Each of its methods returns a new Call that is
     * enqueued once.
     */
    private Calls calls;

    /**
     * The handler reads person's token and id and event's id, so person and event must not be
     * null.
     */
    public static class RefreshAuthenticatedEventPersonEvent {
        public final Person person;
        public final Event event;
        public final Context context;

        public RefreshAuthenticatedEventPersonEvent(Person person, Event event, Context context) {
            this.person = person;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * The QR-code sign-in: the person carries only its id and token.
     */
    public static class RefreshPersonEvent {
        public final Person person;
        public final Context context;

        public RefreshPersonEvent(Person person, Context context) {
            this.person = person;
            this.context = context;
        }
    }

    /**
     * Asks for the person with personID within the event, using user's token. A null user sends no
     * token, while event must be non-null.
     */
    public static class LoadEventPersonEvent {
        public final Person user;
        public final Event event;
        public final int personID;

        public LoadEventPersonEvent(Person user, Event event, int personID) {
            this.user = user;
            this.event = event;
            this.personID = personID;
        }
    }

    /**
     * The answer to the three person requests above, for every HTTP status; a null body means no
     * person.
     */
    public static class PersonEvent {
        /**
         * Subscribers branch on response.code(). For a non-2xx status Retrofit leaves body() null
         * and keeps the payload in errorBody().
         */
        public final Response<Person> response;

        public PersonEvent(Response<Person> response) {
            this.response = response;
        }
    }

    /**
     * Posted instead of PersonEvent when any of the three person requests gets no HTTP answer at
     * all, such as when there is no network.
     */
    public static class PersonErrorEvent {
    }

    /**
     * query may be null. The last argument is kept but not sent: no caller gives it a meaning.
     */
    public static class LoadPeopleListEvent {
        public final Person user;
        public final Event event;
        public final String query;
        /**
         * limit and offset go to the server unchanged; this service does no paging of its own.
         */
        public final int limit;
        public final int offset;
        public final int flag;

        public LoadPeopleListEvent(Person user, Event event, String query, int limit, int offset, int flag) {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.flag = flag;
        }
    }

    /**
     * body() is null for a non-2xx status and for the 503 built after a transport failure. A 200
     * list is already saved locally by the time this is posted.
     */
    public static class PeopleListEvent {
        public final Response<List<Person>> response;

        public PeopleListEvent(Response<List<Person>> response) {
            this.response = response;
        }
    }

    /**
     * Takes the raw token rather than a Person. Nothing is posted back, whatever the outcome.
     */
    public static class PrintLogEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;

        public PrintLogEvent(String tokenID, int eventID, int personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    /**
     * Dropped without a request when person or context is null.
     */
    public static class BindDeviceEvent {
        public final Person person;
        public final Context context;

        public BindDeviceEvent(Person person, Context context) {
            this.person = person;
            this.context = context;
        }
    }

    /**
     * Sent with no token.
     */
    public static class VerifyAccountEvent {
        public final String username;

        public VerifyAccountEvent(String username) {
            this.username = username;
        }
    }

    /**
     * Both answers echo the username that was checked, so a subscriber can match each answer to
     * its input.
     */
    public static class AccountFoundEvent {
        public final String username;

        public AccountFoundEvent(String username) {
            this.username = username;
        }
    }

    public static class AccountNotFoundEvent {
        public final String username;

        public AccountNotFoundEvent(String username) {
            this.username = username;
        }
    }

    /**
     * The signed-in user's new name and headline (ProfileEditActivity).
     */
    public static class EditPersonEvent {
        public final Person user;
        public final String name;
        public final String headline;

        public EditPersonEvent(Person user, String name, String headline) {
            this.user = user;
            this.name = name;
            this.headline = headline;
        }
    }

    /**
     * The response to EditPersonEvent, the updated person (without the token); null after a
     * transport failure.
     */
    public static class PersonEditedEvent {
        public final Response<Person> response;

        public PersonEditedEvent(Response<Person> response) {
            this.response = response;
        }
    }

    public interface Calls {

        @FormUrlEncoded
        @POST("?action=person.edit")
        Call<Person> editPerson(@Query("tokenID") String tokenID, @Field("name") String name, @Field("headline") String headline);

        @GET("?action=event.person.get")
        Call<Person> getEventPerson(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Query("personID") int personID);

        @GET("?action=person.get")
        Call<Person> getPerson(@Query("tokenID") String tokenID);

        @GET("?action=event.person.find")
        Call<List<Person>> findEventPeople(@Query("tokenID") String tokenID, @Query("eventID") int eventID,
                                           @Query("query") String query, @Query("limit") int limit, @Query("offset") int offset);

        /**
         * A POST with no body: every value travels in the query string.
         */
        @POST("?action=event.person.print")
        Call<JsonElement> printLog(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Query("personID") int personID);

        @FormUrlEncoded
        @POST("?action=person.device.bind")
        Call<JsonElement> bindDevice(@Query("tokenID") String tokenID, @Field("deviceKey") String deviceKey, @Field("platform") String platform);

        @GET("?action=person.verify")
        Call<JsonElement> verifyAccount(@Query("username") String username);
    }

    public PersonService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    private static String tokenOf(Person person) {
        return (person != null) ? person.getTokenID() : null;
    }

    /**
     * Answers the person requests: a 401 also signs the user out, and every HTTP answer gives a
     * PersonEvent.
     */
    private Callback<Person> personCallback(final boolean unauthorizedSignsOut) {
        return new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                // Both callers pass true, so a 401 posts UnauthorizedEvent and then PersonEvent,
                // in that order. A 404, for example, posts only PersonEvent.
                if (response.code() == 401 && unauthorizedSignsOut) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PersonEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent());
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshAuthenticatedEventPersonEvent(RefreshAuthenticatedEventPersonEvent ev) {
        calls.getEventPerson(tokenOf(ev.person), ev.event.getEventID(), ev.person.getPersonID())
                .enqueue(personCallback(true));
    }

    /**
     * The QR-code sign-in. A person found with the scanned token becomes the signed-in user. A 401
     * here is a bad code, not an expired session, so it does not sign anybody out.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshPersonEvent(final RefreshPersonEvent ev) {
        calls.getPerson(tokenOf(ev.person)).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                Person person = response.body();
                // Only a 200 with a body is stored. Any other status, 401 included, just posts the
                // PersonEvent.
                if (response.code() == 200 && person != null) {
                    // When the answer carries no token, the scanned token is copied in so the
                    // stored user keeps one.
                    if (person.getTokenID() == null) {
                        person.setTokenID(ev.person.getTokenID());
                    }
                    // Stored before the PersonEvent is posted.
                    ContentHelper.getContentHelper(ev.context).insertAuthenticatedUser(person, ev.context);
                }
                bus.post(new PersonEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPersonEvent(LoadEventPersonEvent ev) {
        calls.getEventPerson(tokenOf(ev.user), ev.event.getEventID(), ev.personID)
                .enqueue(personCallback(true));
    }

    /**
     * The list is also stored in the Person table, where the scanner looks people up offline.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleListEvent(final LoadPeopleListEvent ev) {
        calls.findEventPeople(tokenOf(ev.user), ev.event.getEventID(), ev.query, ev.limit, ev.offset)
                .enqueue(new Callback<List<Person>>() {
                    @Override
                    public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                        // Unlike the QR sign-in, a 401 here posts UnauthorizedEvent, ahead of the
                        // PeopleListEvent.
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        // Only a 200 with a body is saved, and the save finishes before the list
                        // event is posted.
                        if (response.code() == 200 && response.body() != null) {
                            savePeople(response.body(), ev.user);
                        }
                        bus.post(new PeopleListEvent(response));
                    }

                    @Override
                    public void onFailure(Call<List<Person>> call, Throwable t) {
                        // No error event is read for the list, so a failure is handed on as a
                        // response without a body, which the screens show as a failed pre-cache.
                        bus.post(new PeopleListEvent(Response.<List<Person>>error(503, ResponseBody.create(null, ""))));
                    }
                });
    }

    /**
     * The signed-in user's row keeps its token, which the list does not carry.
     */
    private void savePeople(final List<Person> people, final Person user) {
        try {
            // Uses the app-wide context because the request event carries none.
            final Dao<Person, Integer> dao = ContentHelper.getDbHelper(InEvent.getContext()).getPersonDao();
            // ORMLite's callBatchTasks runs all the createOrUpdate calls below as one batch
            // instead of committing row by row.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Person person : people) {
                        // Take a user with personID 7 and a token, and a list that holds person 7
                        // with a null token. The user's token is copied in, so the update does not
                        // blank it. A row the server sent with a token is kept as sent.
                        if (user != null && person.getPersonID() == user.getPersonID() && person.getTokenID() == null) {
                            person.setTokenID(user.getTokenID());
                        }
                        // Inserts a new id or overwrites the row with that id, so reloading the
                        // same page updates rows instead of duplicating them.
                        dao.createOrUpdate(person);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // A database error is only printed. savePeople returns normally, and the list event is
            // still posted.
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEditPersonEvent(EditPersonEvent ev) {
        calls.editPerson(tokenOf(ev.user), ev.name, ev.headline).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                // A 401 posts UnauthorizedEvent before PersonEditedEvent; any other status posts
                // only the edited event.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonEditedEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintLogEvent(PrintLogEvent ev) {
        calls.printLog(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }

    /**
     * The device is identified by its Android id; the app has no push library that would give a
     * push key.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindDeviceEvent(BindDeviceEvent ev) {
        if (ev.person == null || ev.context == null) {
            return;
        }
        // The device key is the Android ID read from Settings.Secure, sent with the fixed platform
        // value.
        String deviceKey = Settings.Secure.getString(ev.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The person was checked for null above, so its token is read directly instead of through
        // tokenOf.
        calls.bindDevice(ev.person.getTokenID(), deviceKey, "android").enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVerifyAccountEvent(final VerifyAccountEvent ev) {
        calls.verifyAccount(ev.username).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Only status 200 counts as found. A 404 or 500, for example, gives
                // AccountNotFoundEvent.
                if (response.code() == 200) {
                    bus.post(new AccountFoundEvent(ev.username));
                } else {
                    bus.post(new AccountNotFoundEvent(ev.username));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // A transport failure is reported as not found too; there is no separate error
                // event.
                bus.post(new AccountNotFoundEvent(ev.username));
            }
        });
    }
}
