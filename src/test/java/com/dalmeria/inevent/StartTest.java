package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the company's events, then the event home with its bottom tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    private static void idleUntil(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void eventsListedAndPickedOpenTheEventHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.listEvents);
        for (int i = 0; i < 100 && list.getCount() < 2; i++) {
            idleUntil(50);
        }
        assertEquals(2, list.getCount());
        int summit = 0;
        while (!"Dalmeria Summit".equals(((com.dalmeria.inevent.content.Event) list.getItemAtPosition(summit)).getName())) {
            summit++;
        }
        list.performItemClick(list.getChildAt(summit), summit, list.getItemIdAtPosition(summit));
        assertEquals("Dalmeria Summit", GlobalContents.getGlobalContents(main).getCurrentEvent().getName());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        EventActivity home = Robolectric.buildActivity(EventActivity.class, next).setup().get();
        idleUntil(500);
        View agenda = home.findViewById(R.id.tab_schedule);
        assertEquals(View.VISIBLE, agenda.getVisibility());
        agenda.performClick();
        idleUntil(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
    }

    @Test
    public void backTwiceAtTheRootFinishes() throws Exception {
        EventActivity home = Robolectric.buildActivity(EventActivity.class).setup().get();
        idleUntil(300);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
