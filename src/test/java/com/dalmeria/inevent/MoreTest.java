/*
 * Robolectric tests of EventActivity's More tab and the screens that its menu rows, header buttons
 * and quick actions start, run against TestServer. setUp signs the user out and stores event 2001
 * for the session. Each test then signs in if it needs to, sets feature flags with tool, and calls
 * openMore. Because Robolectric only records started intents, the tests take them through tap or
 * clickStarts, which first drain older intents, and then open the next screen themselves. Sign-in,
 * sign-out and profile edits change GlobalContents, which the tests check afterwards.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.MoreFragment;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.UTCDate;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.signIn;
import static com.dalmeria.inevent.TestSupport.text;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More menu: MoreFragment on EventActivity's menu tab, and the screens its
 * entries open, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * The staff user's qrCode, expected back as the photoUrl the My code action passes on.
     */
    private static final String QR = "http://127.0.0.1/qr/110_0.png";
    /**
     * The staff user signed in by the two menu tests.
     */
    private static final String STAFF = "{\"personID\":110,\"tokenID\":\"tok-staff\",\"name\":\"Sofia Staff\",\"staff\":true,\"qrCode\":\"" + QR + "\"}";
    /**
     * Ana's name and headline are what the profile screen is checked for.
     */
    private static final String ANA = "{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\",\"headline\":\"Product designer at Acme\",\"qrCode\":\"http://127.0.0.1/qr/101_0.png\"}";

    private GlobalContents globalContents;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        // Every test starts signed out; the guest test relies on this.
        globalContents.setAuthenticatedUser(null);
        globalContents.setCurrentEvent(new Gson().fromJson(
                "{\"eventID\":2001,\"name\":\"Dalmeria Summit\",\"place\":\"Centro\",\"filled\":true}", Event.class));
        globalContents.storeCurrentEventForSession();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void defaultMenuListsTheSwitchedOnEntriesAndEachOpensItsScreen() {
        signIn(STAFF);
        // Only feed, speaker, ranking and checkIn are switched on, and the menu must then list
        // exactly EVENT, SPEAKER, RANKING and CHECKIN; EVENT appears with no flag of its own here.
        tool("{\"feed\":true,\"speaker\":true,\"sponsors\":false,\"photo\":false,\"material\":false,\"ranking\":true,"
                + "\"lodging\":false,\"itinerary\":false,\"dataCollector\":false,\"checkIn\":true}");
        EventActivity a = openMore();
        ListView menu = (ListView) a.findViewById(R.id.menuListView);
        List<Tab.Type> types = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            types.add(((Tab) menu.getAdapter().getItem(i)).type);
        }
        assertEquals(Arrays.asList(Tab.Type.EVENT, Tab.Type.SPEAKER, Tab.Type.RANKING, Tab.Type.CHECKIN), types);
        // The device configuration action shows for this staff user.
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionConfigRasp).getVisibility());

        // The screen each menu position must start, in the same order as the asserted types.
        List<Class<?>> screens = Arrays.<Class<?>>asList(EventInformationActivity.class, SpeakersActivity.class,
                PeopleRankingActivity.class, AccessControllerActivity.class);
        List<Intent> started = new ArrayList<>();
        for (int i = 0; i < screens.size(); i++) {
            Intent intent = tap(a, menu, i);
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            started.add(intent);
        }
        // Each started screen is opened to check that it loads its data from the server: the event
        // name, a speaker and the ranking.
        waitFor(shows(open(EventInformationActivity.class, started.get(0)), "Dalmeria Summit"));
        waitFor(shows(open(SpeakersActivity.class, started.get(1)), "Eva Martins"));
        final ListView ranking = (ListView) open(PeopleRankingActivity.class, started.get(2)).findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                return ranking.getAdapter().getCount() > 1;
            }
        });
        for (int i = 0; i < ranking.getAdapter().getCount(); i++) {
            PeopleAdapter.Row row = (PeopleAdapter.Row) ranking.getAdapter().getItem(i);
            // Ranking rows are numbered from 1 in list order, so row i must start with i+1 and a
            // period, e.g. row 0 with "1. ".
            assertTrue(row.name.startsWith((i + 1) + ". "));
        }

        // The company links come from the stand-in (customTabs is off).
        waitFor(shows(a, "Code of conduct"));
        // Clears intents left from loading so that the next intent taken is the About screen.
        drain(a);
        a.findViewById(R.id.actionAboutUs).performClick();
        Activity about = open(AboutUsActivity.class, shadowOf(a).getNextStartedActivity());
        // The about text includes the build's version name.
        assertTrue(((TextView) about.findViewById(R.id.text)).getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void theHeaderAndTheStaffEntriesOpenTheirScreensAndLeavingClearsTheEvent() {
        signIn(STAFF);
        // With most flags off, the data collector is the third menu row, as asserted below.
        tool("{\"sponsors\":false,\"photo\":false,\"material\":false,\"ranking\":false,\"lodging\":false,"
                + "\"itinerary\":false,\"checkIn\":false,\"beacon\":true}");
        EventActivity a = openMore();
        // The profile header starts ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), clickStarts(a, R.id.layoutProfileSelector).getComponent().getClassName());
        Intent code = clickStarts(a, R.id.actionMyCode);
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), code.getComponent().getClassName());
        assertEquals(QR, code.getStringExtra("photoUrl"));

        // The configuration screen's text must carry the event id, the staff token and the server
        // URL taken from the inevent.server.url system property.
        Activity unit = open(RaspberryConfigurationActivity.class, clickStarts(a, R.id.actionConfigRasp));
        String text = ((TextView) unit.findViewById(R.id.text)).getText().toString();
        assertTrue(text.contains("2001") && text.contains("tok-staff") && text.contains(System.getProperty("inevent.server.url")));

        // The data collector: leaving the scanner without a scan says nothing; a scanned person opens.
        ListView menu = (ListView) a.findViewById(R.id.menuListView);
        assertEquals(Tab.Type.DATACOLLECTOR, ((Tab) menu.getAdapter().getItem(2)).type);
        Intent scanner = tap(a, menu, 2);
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // Result code 112 with no data must not raise the invalid-code snackbar.
        shadowOf(a).receiveResult(scanner, 112, null);
        idle();
        assertFalse(shows(a, a.getString(R.string.snackbar_text_invalid_qrcode)).holds());
        // The same result code carrying code "102" starts PersonActivity, with the code read as
        // personID 102.
        shadowOf(a).receiveResult(tap(a, menu, 2), 112, new Intent().putExtra("code", "102"));
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(102, person.getIntExtra("personID", 0));

        // Searching for events starts MainActivity, clears the current event and finishes the
        // home.
        assertEquals(MainActivity.class.getName(), clickStarts(a, R.id.actionSearchEvents).getComponent().getClassName());
        assertNull(globalContents.getCurrentEvent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void quickActionsSendAQuestionAndACommentOnTheLectureWithinTheHour() throws Exception {
        signIn(ANA);
        tool("{}");
        // Lecture times are built from the UTC-converted current time.
        long now = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();
        // Lecture 3001 began 20 minutes ago and ends 40 minutes from now; 3002 began 3 hours ago
        // and ended 2 hours ago, so pickTheLecture expects 3001 offered and 3002 not.
        lecture(3001, "Opening keynote", now - 20 * 60000L);
        lecture(3002, "Design systems at scale", now - 3 * 3600000L);
        EventActivity a = openMore();
        // The quick actions show for a signed-in user.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutQuickActions).getVisibility());

        // Grid position 0 leads to the question dialog, 1 to the comment dialog and 2 to the quiz.
        AlertDialog question = pickTheLecture(a, 0);
        ((EditText) question.findViewById(R.id.editQuestion)).setText("Will the slides be shared?");
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK closes the question dialog before the send completes.
        assertFalse(question.isShowing());
        // The confirmation text appears asynchronously, so the test polls for it.
        waitFor(shows(a, a.getString(R.string.toastYourQuestionWasSent)));

        AlertDialog comment = pickTheLecture(a, 1);
        ((EditText) comment.findViewById(R.id.editComment)).setText("Great talk");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(shows(a, a.getString(R.string.toastCommentSent)));

        // The quiz completes on the lecture step and opens the lecture's quiz.
        final Activity host = a;
        drain(a);
        // The quiz has no step after the lecture: picking the lecture starts the quiz screen,
        // which the test waits for.
        pickTheLecture(a, 2);
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        Intent quiz = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogQuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals(9502, quiz.getIntExtra("quizID", 0));
    }

    @Test
    public void aLinkEntryOpensItsPageAndBackGoesBackInItsHistory() {
        signIn(ANA);
        // The link ends in ".PDF" in upper case and mixed-case path segments.
        String link = "https://www.example.com/Docs/Venue-Map.PDF";
        tool("{\"customTabs\":true,\"menuTabs\":[{\"ref\":\"link\",\"en\":\"Venue map\",\"pt\":\"Mapa\",\"link\":\"" + link + "\"}]}");
        EventActivity a = openMore();
        ListView menu = (ListView) a.findViewById(R.id.menuListView);
        // The expected link is the page URL appended, unencoded, to the Drive viewer address.
        String viewer = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + link;
        assertEquals(viewer, tap(a, menu, 0).getStringExtra("link"));
        // A second tap gives the same link, so the viewer wrapping is not applied twice.
        Intent intent = tap(a, menu, 0);
        assertEquals(viewer, intent.getStringExtra("link"));

        WebLinkActivity web = open(WebLinkActivity.class, intent);
        // The screen's title is the entry's "en" label.
        assertEquals("Venue map", web.getSupportActionBar().getTitle().toString());
        ShadowWebView page = shadowOf(((WebLinkFragment) web.currentFragment).webview);
        assertEquals(viewer, page.getLastLoadedUrl());
        // With history, back goes back once inside the WebView and the screen stays; with none,
        // back finishes the screen.
        page.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        page.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aGuestIsOfferedSignInOnNewsAndTheMenuShowsTheUserOnceSignedIn() {
        tool("{}");
        final EventActivity guest = openMore();
        // Signed out, the My code action and the quick actions are hidden.
        assertEquals(View.GONE, guest.findViewById(R.id.actionMyCode).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.layoutQuickActions).getVisibility());
        drain(guest);
        // The news tab sends a guest to SignInActivity rather than to notifications.
        guest.findViewById(R.id.tab_notifications).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(guest).peekNextStartedActivity() != null;
            }
        });
        assertEquals(SignInActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        guest.findViewById(R.id.actionSignIn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The header's sign-in action starts SignInActivity for a result with request code 6.
        assertEquals(6, signIn.requestCode);
        // The last controller TestSupport recorded belongs to the home; it is paused and stopped,
        // as if the sign-in screen covered it.
        ActivityController<?> home = TestSupport.controllers.get(TestSupport.controllers.size() - 1);
        home.pause().stop();
        // The user is signed in while the home is stopped, the result is delivered, and then the
        // home restarts so that its resume shows Ana.
        signIn(ANA);
        shadowOf(guest).receiveResult(signIn.intent, 106, null);
        home.restart().start().resume();
        idle();
        assertTrue(shows(guest, "Ana Souza").holds());
        // Once signed in, the sign-in action is hidden.
        assertEquals(View.GONE, guest.findViewById(R.id.actionSignIn).getVisibility());
    }

    @Test
    public void signingOutDropsTheUserAndOffersSignInOnAClearedTask() {
        signIn(ANA);
        tool("{}");
        EventActivity a = openMore();
        assertEquals(View.GONE, a.findViewById(R.id.actionSignIn).getVisibility());
        // Clears older intents so that the next one taken is the one sign-out starts.
        drain(a);
        a.findViewById(R.id.actionSignOut).performClick();
        // Confirms the sign-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(globalContents.getAuthenticatedUser());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so back cannot return to the signed-in
        // screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void thePeopleListAndTheProfileShowTheStandInsPeople() {
        signIn(ANA);
        tool("{}");
        Activity people = open(NetworkingActivity.class, null);
        waitFor(shows(people, "Bruno Lima"));
        ListView list = (ListView) people.findViewById(R.id.listView);
        int bruno = 0;
        // Scans for person 102, relying on that person being in the loaded rows.
        while (((PeopleAdapter.Row) list.getAdapter().getItem(bruno)).personID != 102) {
            bruno++;
        }
        list.performItemClick(null, bruno, bruno);
        Intent person = shadowOf(people).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(102, person.getIntExtra("personID", 0));

        Activity profile = open(ProfileActivity.class, null);
        // The profile shows the stored user's name and headline at once, with no wait.
        assertTrue(shows(profile, "Ana Souza").holds());
        assertTrue(shows(profile, "Product designer at Acme").holds());
    }

    @Test
    public void editingTheProfileSavesNameAndHeadlineThroughTheServer() {
        signIn("{\"personID\":113,\"tokenID\":\"tok-rep\",\"name\":\"Igor Reis\"}");
        final Activity edit = open(ProfileEditActivity.class, null);
        ((EditText) edit.findViewById(R.id.editName)).setText("  ");
        edit.findViewById(R.id.buttonSave).performClick();
        idle();
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.editName)).setText("Igor R. Reis");
        ((EditText) edit.findViewById(R.id.editHeadline)).setText("Sales at Acme");
        edit.findViewById(R.id.buttonSave).performClick();
        // Saving goes through the server, and the screen finishes only once that is done.
        waitFor(new Condition() {
            public boolean holds() {
                return edit.isFinishing();
            }
        });
        Person user = globalContents.getAuthenticatedUser();
        assertEquals("Igor R. Reis", user.getName());
        assertEquals("Sales at Acme", user.getHeadline());
        // The stored user keeps its token after the update.
        assertEquals("tok-rep", user.getTokenID());
    }

    @Test
    public void notificationsShowTheMessageThenTheEventsMessagesNewestFirst() {
        signIn(ANA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class);
        // DIALOG_EXTRA with its message makes the screen open a dialog with that text as it opens.
        intent.putExtra("DIALOG_EXTRA", true);
        intent.putExtra("DIALOG_EXTRA_MSG", "Welcome to the Main Hall!");
        final Activity a = open(NotificationsActivity.class, intent);
        assertEquals("Welcome to the Main Hall!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        final ListView list = (ListView) a.findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The event's messages are listed newest first.
        assertEquals(Arrays.asList("Panel", "Lunch", "Doors open"), titles(list.getAdapter()));
    }

    // ---- helpers ----

    private static void tool(String json) {
        // Flags left out of the JSON keep whatever CompanyTool gives them by default.
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), CompanyTool.fromJson(json));
    }

    /** Stores a lecture where MoreFragment reads them (its own DatabaseHelper on this test's files). */
    private static void lecture(int activityID, String name, long dateBegin) throws Exception {
        // The JSON is built by concatenation, so name must not contain a double quote; each
        // lecture lasts one hour.
        Lecture lecture = new Gson().fromJson("{\"activityID\":" + activityID + ",\"eventID\":2001,\"name\":\"" + name
                + "\",\"dateBegin\":" + dateBegin + ",\"dateEnd\":" + (dateBegin + 3600000L) + "}", Lecture.class);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getLectureDao().createOrUpdate(lecture);
    }

    /** EventActivity on its menu tab, once MoreFragment's view is up. */
    private EventActivity openMore() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("showPage", new Tab(Tab.Type.MORE));
        final EventActivity a = open(EventActivity.class, intent);
        waitFor(new Condition() {
            public boolean holds() {
                // The tab is ready only when the fragment is MoreFragment and its view exists.
                return a.currentFragment instanceof MoreFragment && a.currentFragment.getView() != null;
            }
        });
        return a;
    }

    /** Taps the menu row and returns the screen it starts. */
    private static Intent tap(Activity a, ListView menu, int position) {
        // Draining first makes the returned intent the one this tap started, or null if it started
        // none.
        drain(a);
        menu.performItemClick(null, position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks the view and returns the screen it starts. */
    private static Intent clickStarts(Activity a, int id) {
        drain(a);
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Forgets the screens started so far (the event refresh may start one). */
    private static void drain(Activity a) {
        // getNextStartedActivity removes the intent it returns, so the loop empties the queue.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * Taps a quick action and picks the keynote in its lecture step; the lecture that began three
     * hours ago is not offered. Returns the dialog, on its next step.
     */
    private static AlertDialog pickTheLecture(EventActivity a, int action) {
        ((GridView) a.findViewById(R.id.gridview)).performItemClick(null, action, action);
        // Lets the dialog show before it is read.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView lectures = (ListView) dialog.findViewById(R.id.listView);
        int keynote = -1;
        for (int i = 0; i < lectures.getAdapter().getCount(); i++) {
            int id = ((Lecture) lectures.getAdapter().getItem(i)).getActivityID();
            // Every offered lecture is checked: 3002 must never appear, and 3001 must.
            assertTrue(id != 3002);
            if (id == 3001) {
                keynote = i;
            }
        }
        assertTrue(keynote >= 0);
        lectures.performItemClick(null, keynote, keynote);
        idle();
        // The same dialog moves on to its next step, so the caller reads the question or comment
        // field from it.
        return dialog;
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            // Each row is inflated afresh and its text1 title is read.
            titles.add(text(row.findViewById(android.R.id.text1)));
        }
        return titles;
    }
}
