/*
 * Robolectric tests of sending a message from one person to another in event 2001, against
 * TestServer. Before each test, setUp sets a default company tool, the current event and Ana
 * (person 101) as signed-in user. The long test walks from the People tab through PersonActivity
 * and SendMessageActivity, then signs in as the recipient and reads NotificationsActivity. Because
 * Robolectric only records started intents, the test opens each next screen itself with the
 * recorded intent and carries results back by hand. The short test checks that the compose screen
 * refuses a blank message.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.finishing;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.signIn;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages: a person of the event home's People tab, Send message, SendMessageActivity, and
 * the message among the recipient's notifications, against the server stand-in, sent by Ana in
 * event 2001.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), new CompanyTool());
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication())
                .setCurrentEvent(new Gson().fromJson("{\"eventID\":2001}", Event.class));
        // signIn makes Ana, person 101, the authenticated user.
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\"}");
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void aPersonOfThePeopleTabGetsTheMessageAmongTheirNotifications() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        // The showPage extra makes EventActivity open on its networking tab.
        intent.putExtra("showPage", new Tab(Tab.Type.NETWORKING));
        EventActivity home = open(EventActivity.class, intent);
        final ListView people = home.currentFragment.getView().findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                // The people list loads asynchronously, so the test waits for more than one row.
                return people.getAdapter().getCount() > 1;
            }
        });
        // Scans the rows for person 102; the loop relies on that person being among the loaded
        // rows.
        int bruno = 0;
        while (((PeopleAdapter.Row) people.getAdapter().getItem(bruno)).personID != 102) {
            bruno++;
        }
        people.performItemClick(null, bruno, bruno);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The click must start PersonActivity for a result with request code 3.
        assertEquals(3, started.requestCode);

        // Robolectric does not launch started activities, so the test opens PersonActivity itself
        // with the recorded intent.
        PersonActivity person = open(PersonActivity.class, started.intent);
        person.findViewById(R.id.buttonSendMessage).performClick();
        // The person screen's result code is handed back to the home activity, which then starts
        // the compose screen taken below.
        shadowOf(home).receiveResult(started.intent, shadowOf(person).getResultCode(), null);
        SendMessageActivity compose = open(SendMessageActivity.class, shadowOf(home).getNextStartedActivity());
        // The compose screen shows the recipient's name once it has loaded.
        waitFor(shows(compose, "Bruno Lima"));
        ((EditText) compose.findViewById(R.id.editMessage)).setText("Lunch at noon?");
        compose.findViewById(R.id.buttonSend).performClick();
        // A successful send finishes the compose screen and shows a confirmation toast.
        waitFor(finishing(compose));
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        // Signs in as Bruno, person 102, to read the recipient's notifications.
        signIn("{\"personID\":102,\"tokenID\":\"tok-bruno\"}");
        NotificationsActivity news = open(NotificationsActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class));
        waitFor(shows(news, "Ana Souza"));
        // Notification rows are maps; the message is the first line of their "text" value.
        Map<?, ?> row = (Map<?, ?>) ((ListView) news.findViewById(R.id.listView)).getAdapter().getItem(0);
        assertEquals("Lunch at noon?", row.get("text").toString().split("\n")[0]);
    }

    @Test
    public void anEmptyMessageIsRefusedOnTheField() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class);
        // Opens the compose screen straight from its extras, without going through the People tab.
        intent.putExtra("TARGET", 2).putExtra("PERSON", 102);
        SendMessageActivity compose = open(SendMessageActivity.class, intent);
        EditText message = compose.findViewById(R.id.editMessage);
        // Whitespace alone counts as an empty message.
        message.setText("  ");
        compose.findViewById(R.id.buttonSend).performClick();
        // The error is set on the field, no progress bar shows and the screen stays open, so
        // nothing was sent.
        assertEquals("Write a message", message.getError().toString());
        assertEquals(View.GONE, compose.findViewById(R.id.progressBar).getVisibility());
        assertFalse(compose.isFinishing());
    }
}
