/*
 * Drives DialogFeedbackActivity through Robolectric for a lecture's form, an event's
 * pre-qualification form and a lecture with no form. It also checks that EventActivity's reloads
 * start the pre-qualification form under the singleTop launch mode. Each test signs a user in,
 * opens the activity from an intent built on the shared extras and waits for the question rows to
 * be drawn. It then finds each input by row index and view id. Stored answers are checked by
 * reopening the form and reading the inputs back, and messages are checked through the text of the
 * latest toast.
 */
package com.dalmeria.inevent;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback forms against the server stand-in; lecture 3101 (event 2002) has none. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /** Lecture 3005's form as LectureActivity opens it; event 2001's pre-qualification. */
    private static final Intent LECTURE = new Intent().putExtra("activityID", 3005);
    /**
     * With fullscreen set, the rows can sit in the activity's own layout rather than in a dialog;
     * content() looks there first.
     */
    private static final Intent PRE_QUALIFY = new Intent().putExtra("eventID", 2001)
            .putExtra("preQualify", true).putExtra("fullscreen", true);

    @BeforeClass
    public static void server() {
        // Runs once before all tests of this class, not before each test.
        TestServer.fresh();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts as user 101; the pre-qualification and singleTop tests sign in again as
        // another user.
        signIn(101, "tok-ana");
        Event event = new Gson().fromJson("{\"eventID\":2001}", Event.class);
        // Event 2001 is made current in the app-wide contents and is also stored in the database,
        // so the lectures below have their event locally.
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).setCurrentEvent(event);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // createOrUpdate inserts or overwrites, so running setUp before every test does not
        // collide with rows an earlier test left behind.
        db.getEventDao().createOrUpdate(event);
        db.getLectureDao().createOrUpdate(new Gson().fromJson("{\"activityID\":3005,\"eventID\":2001}", Lecture.class));
        // Lecture 3101 is stored under event 2002, not the current event; the no-form test opens
        // it.
        db.getLectureDao().createOrUpdate(new Gson().fromJson("{\"activityID\":3101,\"eventID\":2002}", Lecture.class));
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void lectureFormNeedsItsRequiredAnswerThenStoresEveryTypeOfAnswer() {
        // rows() waits until the questions are drawn; OK is the dialog's button1, found from the
        // root view because it lies outside the question rows.
        ViewGroup root = rows(open(LECTURE));
        View ok = root.getRootView().findViewById(android.R.id.button1);
        assertEquals("Rate this session *", ((TextView) answer(root, 0, R.id.answerTitle)).getText().toString());
        // With the starred first question left empty, OK must give the required-field toast and
        // leave the form on screen.
        ok.performClick();
        waitFor(toast("Required field: Rate this session"));
        assertTrue(root.isShown());

        ((RatingBar) answer(root, 0, R.id.answerInteger)).setRating(4);
        // Row 0 got rating 4 above. The remaining rows each use another input type: row 1 a yes/no
        // radio group, row 2 a single-choice list with position 1 picked, and row 3 free text.
        answer(root, 1, R.id.radioNo).performClick();
        pick(root, 2, 1); // level: Right
        ((TextView) answer(root, 3, R.id.answerText)).setText("More demos");
        ok.performClick();
        waitFor(toast("Thank you!"));

        // Reopening the form reads the saved answers back: rating 4.0, the No radio checked, list
        // position 1 checked and the typed text.
        root = rows(open(LECTURE));
        assertEquals(4f, ((RatingBar) answer(root, 0, R.id.answerInteger)).getRating(), 0f);
        assertEquals(R.id.radioNo, ((RadioGroup) answer(root, 1, R.id.answerBool)).getCheckedRadioButtonId());
        assertEquals(1, ((ListView) answer(root, 2, R.id.answersOptions)).getCheckedItemPosition());
        assertEquals("More demos", ((TextView) answer(root, 3, R.id.answerText)).getText().toString());
    }

    @Test
    public void preQualificationBlocksBackUntilAnsweredThenReturnsItsResult() {
        // Signs in as user 102 for this test.
        signIn(102, "tok-bruno");
        DialogFeedbackActivity a = open(PRE_QUALIFY);
        ViewGroup root = rows(a);
        // Back on an unanswered pre-qualification form must show the first question's
        // required-field toast and keep the activity from finishing.
        a.onBackPressed();
        waitFor(toast("Required field: What is your role?"));
        assertFalse(a.isFinishing());

        pick(root, 0, 1); // Designer
        // Row 1 accepts several choices: positions 0 and 2 are picked here, and the reopened form
        // must show exactly those two checked with position 1 unchecked.
        pick(root, 1, 0); // topics Design and Business
        pick(root, 1, 2);
        // Done is the activity's own btnDone, not a dialog button; after the thank-you toast the
        // activity finishes with the pre-qualify OK result code.
        a.findViewById(R.id.btnDone).performClick();
        waitFor(toast("Thank you!"));
        assertTrue(a.isFinishing());
        assertEquals(DialogFeedbackActivity.RES_PREQUALIFY_FEEDBACK_OK, shadowOf(a).getResultCode());

        root = rows(open(PRE_QUALIFY));
        assertEquals(1, ((ListView) answer(root, 0, R.id.answersOptions)).getCheckedItemPosition());
        ListView topics = (ListView) answer(root, 1, R.id.answersOptions);
        assertTrue(topics.isItemChecked(0) && !topics.isItemChecked(1) && topics.isItemChecked(2));
    }

    @Test
    public void lectureWithoutFormSaysNoFeedback() {
        // Lecture 3101 has no form, so the activity must show the no-feedback toast and finish on
        // its own.
        DialogFeedbackActivity a = open(new Intent().putExtra("activityID", 3101));
        waitFor(toast("No feedback available"));
        assertTrue(a.isFinishing());
    }

    /**
     * A sign-in on an event Diego has not pre-qualified for reloads it twice (the result and the
     * resume) and each answer starts the form: plain starts of a singleTop screen, which Android
     * hands to the form already on top instead of stacking a second one.
     */
    @Test
    public void aSignInsReloadsStartThePreQualificationFormAsOneSingleTopScreen() throws Exception {
        signIn(104, "tok-diego");
        // The last controller TestSupport registered belongs to this EventActivity and is used to
        // step its lifecycle by hand.
        final EventActivity home = TestSupport.open(EventActivity.class, null);
        ActivityController<?> c = TestSupport.controllers.get(TestSupport.controllers.size() - 1);
        // Stopping first lets the result and the restart and resume arrive as they would after
        // coming back from another screen.
        c.pause().stop();
        // Delivers request code 6 with result code 106 to the stopped activity.
        shadowOf(home).callOnActivityResult(6, 106, null);
        c.restart().resume();
        final List<ShadowActivity.IntentForResult> forms = new ArrayList<>();
        waitFor(new Condition() {
            public boolean holds() {
                ShadowActivity.IntentForResult next;
                // Each poll drains every start the shadow has recorded and keeps only starts of
                // DialogFeedbackActivity, so other screens started along the way are skipped.
                while ((next = shadowOf(home).getNextStartedActivityForResult()) != null) {
                    if (DialogFeedbackActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                        forms.add(next);
                    }
                }
                // At least three starts are needed; a poll may collect more than three at once,
                // hence >= rather than ==.
                return forms.size() >= 3;
            }
        });
        for (ShadowActivity.IntentForResult form : forms) {
            assertTrue(form.intent.getBooleanExtra("preQualify", false));
            // Robolectric records a plain startActivity with request code -1, so each form was
            // started normally and not for a result.
            assertEquals(-1, form.requestCode);
        }
        // The launch mode is read from the manifest as Robolectric loads it.
        ActivityInfo info = home.getPackageManager().getActivityInfo(new ComponentName(home, DialogFeedbackActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
    }

    private static void signIn(int personID, String token) {
        // Builds the sign-in JSON, e.g. (101, "tok-ana") gives
        // {"personID":101,"tokenID":"tok-ana"}; the token is inserted unescaped, so it must hold
        // no quote.
        TestSupport.signIn("{\"personID\":" + personID + ",\"tokenID\":\"" + token + "\"}");
    }

    private static DialogFeedbackActivity open(Intent extras) {
        // putExtras copies the given extras onto an explicit intent for DialogFeedbackActivity,
        // leaving the shared constants unchanged for later tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogFeedbackActivity.class).putExtras(extras);
        return TestSupport.open(DialogFeedbackActivity.class, intent);
    }

    /** The form's questions (in its dialog, or full screen) once drawn. */
    private static ViewGroup rows(final DialogFeedbackActivity a) {
        waitFor(new Condition() {
            public boolean holds() {
                // content(a) is fetched anew on each poll because the dialog holding the rows may
                // be created after the activity.
                return content(a) != null && content(a).getChildCount() > 0;
            }
        });
        return content(a);
    }

    private static ViewGroup content(DialogFeedbackActivity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup v = a.findViewById(R.id.layoutContent);
        // The activity's own layoutContent wins. Only when it is absent and a dialog exists does
        // the search go into the latest dialog. When neither exists the result is null, which
        // rows() treats as not ready yet.
        return v != null || d == null ? v : (ViewGroup) d.findViewById(R.id.layoutContent);
    }

    /** The input of the question at this row (in the server's order). */
    private static View answer(ViewGroup root, int row, int id) {
        // The search is limited to one row, so ids repeated in every row do not clash; row 0 is
        // the first question.
        return root.getChildAt(row).findViewById(id);
    }

    private static void pick(ViewGroup root, int row, int position) {
        ListView list = (ListView) answer(root, row, R.id.answersOptions);
        // getChildAt counts laid-out children, so it matches the adapter position only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static Condition toast(final String text) {
        return new Condition() {
            public boolean holds() {
                // Only the latest toast counts. An earlier toast with the same text still matches
                // if nothing has been shown since.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }
}
