package com.dalmeria.inevent;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.EventBeaconService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.GamingService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SponsorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps its context for the helpers, and creates every bus service on the
 * default bus so that the requests the screens post are answered.
 */
public class InEvent extends Application {

    private static Context context;

    // The bus outlives an application instance where several are created in one process (as
    // under Robolectric), so the subscribers of the previous instance are taken off first.
    private static final List<Object> subscribers = new ArrayList<>();

    /**
     * Posted on a 401 from the server, on sign-out and when a screen needs a signed-in user.
     */
    public static class UnauthorizedEvent {
        public UnauthorizedEvent() {
        }
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        EventBus bus = EventBus.getDefault();
        synchronized (subscribers) {
            for (Object subscriber : subscribers) {
                EventBusHelper.unregister(bus, subscriber);
            }
            subscribers.clear();
        }
        register(bus, new FeedbackService(bus));
        register(bus, new FileService(bus));
        register(bus, new EventService(bus));
        register(bus, new PersonService(bus));
        register(bus, new LectureService(bus));
        register(bus, new FeedService(bus));
        register(bus, new LodgingService(bus));
        register(bus, new GamingService(bus));
        register(bus, new SignInService(bus));
        register(bus, new SponsorService(bus));
        register(bus, new LinkService(bus));
        register(bus, new CheckInOutService(bus));
        register(bus, new EventBeaconService(bus));
        register(bus, this);
    }

    private static void register(EventBus bus, Object subscriber) {
        EventBusHelper.register(bus, subscriber);
        synchronized (subscribers) {
            subscribers.add(subscriber);
        }
    }

    /**
     * The token is no longer good, or the user signed out: the signed-in user is dropped, and the
     * screens offer sign-in again.
     */
    @Subscribe
    public void onUnauthorizedEvent(UnauthorizedEvent event) {
        GlobalContents.getGlobalContents(this).setAuthenticatedUser(null);
        // The task is cleared, so no screen keeps the old user. Signing out also ends
        // access-control mode: EventActivity no longer redirects, and the access-control screens
        // give way to the start. Anyone else is offered sign-in, which opens the start once done.
        Class<?> next = SignInActivity.class;
        if (ContentHelper.isAccessController(this)) {
            ContentHelper.clearAccessController(this);
            next = MainActivity.class;
        }
        startActivity(new Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
