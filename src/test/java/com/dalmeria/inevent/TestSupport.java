package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The tests' shared helpers: screens opened and closed, waiting on the app's threads, text shown. */
final class TestSupport {

    interface Condition {
        boolean holds();
    }

    /** The screens open() opened, closed by closeAll(). */
    static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    private TestSupport() {
    }

    static void signIn(String personJson) {
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication())
                .setAuthenticatedUser(new Gson().fromJson(personJson, Person.class));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    /** For @After: closes the screens opened, newest first. */
    static void closeAll() {
        while (!controllers.isEmpty()) {
            ActivityController<? extends Activity> c = controllers.remove(controllers.size() - 1);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    static Condition finishing(final Activity a) {
        return new Condition() {
            public boolean holds() {
                return a.isFinishing();
            }
        };
    }

    static Condition shows(final Activity a, final String text) {
        return new Condition() {
            public boolean holds() {
                return find(a.getWindow().getDecorView(), text) != null;
            }
        };
    }

    /** The shown TextView (or Button) with this text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the services' threads and the main looper run (its clock moving on 50 ms a pass, for
     * delayed posts) until the condition holds, 400 passes (20 s of the looper's clock) at most.
     */
    static void waitFor(Condition condition) {
        for (int pass = 0; pass < 400; pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }
}
