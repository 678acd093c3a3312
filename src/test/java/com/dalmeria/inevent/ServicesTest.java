/*
 * Checks how the EventBus services answer when a request fails: a token the server refuses, an
 * answer the server rejects, and a server that cannot be reached. Each test registers a Seen
 * collector, posts request events, waits until enough answers have arrived, then looks them up by
 * type. The first test posts on the default bus without registering any services itself, and reads
 * the shared GlobalContents sign-in state. The other two build a private EventBus with their own
 * service instances. The last test points the server URL property at a closed port and restores it
 * afterwards.
 */
package com.dalmeria.inevent;

import android.content.Context;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.signIn;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The bus services' error paths: a refused token, a refused answer and an unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Gson sets only eventID 2001 here; every other field of the event keeps its Gson default.
     */
    private final Event summit = new Gson().fromJson("{\"eventID\":2001}", Event.class);

    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test posts a request.
        TestServer.start();
    }

    /** The answers a service posts, in order. */
    public static class Seen {
        /**
         * add, waitFor and first all take Seen's monitor, so answers posted from another thread
         * are read whole.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe public void on(InEvent.UnauthorizedEvent e) { add(e); }
        @Subscribe public void on(PersonService.PersonEvent e) { add(e); }
        @Subscribe public void on(PersonService.PersonErrorEvent e) { add(e); }
        @Subscribe public void on(EventService.EventErrorEvent e) { add(e); }
        @Subscribe public void on(EventService.EventListEvent e) { add(e); }
        @Subscribe public void on(EventService.EventPrinterLoaded e) { add(e); }
        @Subscribe public void on(FeedbackService.AnsweredFeedbackEvent e) { add(e); }
        @Subscribe public void on(FeedbackService.AnswerFeedbackErrorEvent e) { add(e); }

        synchronized void add(Object e) {
            events.add(e);
        }

        /**
         * Polls until at least count answers have arrived, then returns a copy. Answers that come
         * in later do not change the list the caller is checking, and the copy may hold more than
         * count.
         */
        List<Object> waitFor(final int count) {
            TestSupport.waitFor(new Condition() {
                public boolean holds() {
                    synchronized (Seen.this) {
                        return events.size() >= count;
                    }
                }
            });
            synchronized (this) {
                return new ArrayList<>(events);
            }
        }

        /**
         * Returns the earliest answer of the given type, subclasses included, or null when none
         * has arrived.
         */
        synchronized <T> T first(Class<T> type) {
            for (Object e : events) {
                if (type.isInstance(e)) {
                    return type.cast(e);
                }
            }
            return null;
        }
    }

    /**
     * The person has only personID 101 and the given token; all other fields keep their Gson
     * defaults.
     */
    private static Person person(String token) {
        return new Gson().fromJson("{\"personID\":101,\"tokenID\":\"" + token + "\"}", Person.class);
    }

    @Test
    public void aRefusedTokenSignsOutButARefusedSignInCodeDoesNot() {
        // Signs Ana in with tok-ana, so the later assertions can tell whether she was signed out.
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        final GlobalContents gc = GlobalContents.getGlobalContents(ctx);
        Seen seen = new Seen();
        EventBus.getDefault().register(seen);
        try {
            // the QR-code sign-in's lookup: a 401 is a bad code, the user stays
            EventBus.getDefault().post(new PersonService.RefreshPersonEvent(person("tok-wrong"), ctx));
            seen.waitFor(1);
            // The lookup reports the refusal as a PersonEvent that carries the 401 response, not
            // as an error event.
            assertEquals(401, seen.first(PersonService.PersonEvent.class).response.code());
            assertNull(seen.first(InEvent.UnauthorizedEvent.class));
            assertEquals("tok-ana", gc.getAuthenticatedUser().getTokenID());

            // the signed-in person's refresh with an expired token signs out
            EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(person("tok-expired"), summit, ctx));
            // Sign-out happens after the post returns, so the test polls until the authenticated
            // user is null.
            waitFor(new Condition() {
                public boolean holds() {
                    return gc.getAuthenticatedUser() == null;
                }
            });
            assertTrue(seen.first(InEvent.UnauthorizedEvent.class) != null);
        } finally {
            // Unregistering in finally stops this collector from receiving default-bus answers in
            // later tests.
            EventBus.getDefault().unregister(seen);
        }
    }

    @Test
    public void anAnswerTheServerRefusesIsAnErrorNotAnAnsweredFeedback() {
        // A private bus means only the FeedbackService registered here sees the request.
        EventBus bus = new EventBus();
        Seen seen = new Seen();
        bus.register(new FeedbackService(bus));
        bus.register(seen);
        // a rating of 7 where the most is 5: the server answers 400 and stores nothing
        bus.post(new FeedbackService.AnswerFeedbackEvent(person("tok-ana"), "[{\"feedbackID\":\"10201\",\"value\":\"7\"}]"));
        seen.waitFor(1);
        assertTrue(seen.first(FeedbackService.AnswerFeedbackErrorEvent.class) != null);
        assertNull(seen.first(FeedbackService.AnsweredFeedbackEvent.class));
    }

    @Test
    public void anUnreachableServerGivesEachRequestItsErrorAnswer() throws Exception {
        // Port 0 asks the system for a free port, and closing the socket leaves nothing listening
        // there, so every request fails to connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closed = socket.getLocalPort();
        socket.close();
        String url = System.getProperty(NetworkHelper.SERVER_URL_PROPERTY);
        System.setProperty(NetworkHelper.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closed + "/");
        EventBus bus = new EventBus();
        Seen seen = new Seen();
        try {
            bus.register(new EventService(bus));
            bus.register(new PersonService(bus));
            bus.register(seen);
            Person ana = person("tok-ana");
            bus.post(new EventService.LoadEvent(ana, summit));
            bus.post(new EventService.LoadEventListEvent(931));
            bus.post(new EventService.LoadEventPrinter(ana, summit));
            bus.post(new PersonService.RefreshAuthenticatedEventPersonEvent(ana, summit, ctx));
            // Four requests are posted, so exactly four answers are expected: one for each
            // request, and none extra at that moment.
            assertEquals(4, seen.waitFor(4).size());
        } finally {
            System.setProperty(NetworkHelper.SERVER_URL_PROPERTY, url);
        }
        assertTrue(seen.first(EventService.EventErrorEvent.class) != null);
        // The list request answers with an EventListEvent whose response is null, rather than with
        // an error event.
        assertNull(seen.first(EventService.EventListEvent.class).response);
        EventService.EventPrinterLoaded printer = seen.first(EventService.EventPrinterLoaded.class);
        // The printer request gets a 503 response with no body.
        assertEquals(503, printer.response.code());
        assertNull(printer.response.body());
        assertTrue(seen.first(PersonService.PersonErrorEvent.class) != null);
        // A network failure must not sign the user out.
        assertNull(seen.first(InEvent.UnauthorizedEvent.class));
    }
}
