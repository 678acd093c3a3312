package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.linkedin.stub.LinkedInSignIn;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;

import static com.dalmeria.inevent.TestSupport.find;
import static com.dalmeria.inevent.TestSupport.finishing;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in: SignInActivity with its forms, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Holds the activity under test so tearDown can pause, stop and destroy it.
     */
    private ActivityController<? extends Activity> controller;
    private GlobalContents globalContents;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        // Results are read back from GlobalContents, so clearing the user and current event here
        // keeps state from an earlier test from passing an assertion.
        globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        globalContents.setAuthenticatedUser(null);
        globalContents.destroyCurrentEventForSession();
        // Switches on Facebook login, LinkedIn login and registration, which the Facebook,
        // LinkedIn and sign-up tests click through.
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(),
                CompanyTool.fromJson("{\"facebookLogin\":true,\"linkedInLogin\":true,\"registration\":true}"));
    }

    @After
    public void tearDown() {
        System.clearProperty(LinkedInSignIn.TOKEN_PROPERTY);
        System.clearProperty(SimpleFacebook.TOKEN_PROPERTY);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void signInSavesTheUserAndAnswers106ToTheCaller() {
        // Opened for a result, as EventActivity would open it.
        SignInActivity a = openSignIn(true);
        signIn(a, "ana@example.com", "ana12345");
        waitFor(finishing(a));

        Person user = globalContents.getAuthenticatedUser();
        assertEquals(101, user.getPersonID());
        assertTrue(user.getTokenID() != null && !user.getTokenID().isEmpty());
        assertEquals(Constants.FOR_ANSWER_OK, shadowOf(a).getResultCode());
        // With a caller waiting, sign-in answers FOR_ANSWER_OK and starts no other screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aSignInAnsweredWhileTheScreenIsAwayStillEnds() {
        SignInActivity a = openSignIn(false);
        signIn(a, "ana@example.com", "ana12345");
        // The screen is paused and stopped before the server answers; it must still finish and
        // dismiss its latest dialog.
        controller.pause().stop();
        waitFor(finishing(a));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordAndShortUsernameGiveTheirMessages() {
        final SignInActivity a = openSignIn(false);
        final EditText password = (EditText) form(a, R.id.containerBottom).findViewById(R.id.editPassword);
        signIn(a, "ana@example.com", "not-her-password");
        // The password error appears only after the server answers, so the test waits for it.
        waitFor(new Condition() {
            public boolean holds() {
                return password.getError() != null;
            }
        });
        assertEquals(a.getString(R.string.passwordIncorrect), password.getError().toString());

        signIn(a, "ana", "ana12345");
        EditText username = (EditText) form(a, R.id.containerBottom).findViewById(R.id.editUsername);
        // This error is checked with no wait: a username without a domain is flagged straight
        // after the click.
        assertEquals(a.getString(R.string.errUsernameInvalid), username.getError().toString());
        assertNull(globalContents.getAuthenticatedUser());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void signUpANewUser() {
        SignInActivity a = openSignIn(false);
        // nanoTime makes a username not used in earlier runs, so the server accepts the sign-up.
        signUp(a, "nina" + System.nanoTime() + "@example.com");
        waitFor(finishing(a));
        assertEquals("Nina Test", globalContents.getAuthenticatedUser().getName());
        // Without a calling activity, a successful sign-up starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The form brings the keyboard up a moment after it opens; a touch on its field has it up already. */
    @Test
    public void theSignUpFormKeepsUpTheKeyboardItsTouchedFieldBroughtUp() {
        SignInActivity a = openSignIn(false);
        // Gives the window focus first, as a shown screen would have it.
        controller.windowFocusChanged(true);
        form(a, R.id.containerBottom).findViewById(R.id.buttonSignUp).performClick();
        idle();
        EditText name = form(a, R.id.container).findViewById(R.id.editName);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1,1) make a tap on the name field.
        name.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        name.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE));
        assertTrue(keyboard.isSoftInputVisible());
        // Moving the main looper clock 200 ms runs the delayed keyboard work posted when the form
        // opened, before the second check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(keyboard.isSoftInputVisible());
    }

    @Test
    public void signingUpAnExistingUserSaysExistsAndOffersRecovery() {
        SignInActivity a = openSignIn(false);
        signUp(a, "ana@example.com");
        String recover = a.getString(R.string.toastRecoveryPassword);
        waitFor(shows(a, a.getString(R.string.toastUsernameAlreadyExists)));
        assertNull(globalContents.getAuthenticatedUser());

        // The recovery offer is found by its text; tapping it opens the forgot-password form with
        // the username already filled in.
        find(a.getWindow().getDecorView(), recover).performClick();
        idle();
        View forgot = form(a, R.id.container);
        assertEquals("ana@example.com", ((EditText) forgot.findViewById(R.id.editUsername)).getText().toString());
    }

    @Test
    public void forgottenPasswordAsksForAResetLink() {
        SignInActivity a = openSignIn(false);
        signIn(a, "bruno@example.com", "wrong-password");
        String recover = a.getString(R.string.toastRecoveryPassword);
        // A wrong password for Bruno leads to the recovery offer, which the test then taps.
        waitFor(shows(a, recover));
        find(a.getWindow().getDecorView(), recover).performClick();
        waitFor(shows(a, a.getString(R.string.forgot_password_text)));

        View forgot = form(a, R.id.container);
        assertEquals("bruno@example.com", ((EditText) forgot.findViewById(R.id.editUsername)).getText().toString());
        forgot.findViewById(R.id.buttonNext).performClick();
        // The sent message includes the address, and after it the form layout is hidden.
        waitFor(shows(a, a.getString(R.string.forgot_password_sent, "bruno@example.com")));
        assertEquals(View.GONE, forgot.findViewById(R.id.layoutForm).getVisibility());
    }

    /** The Facebook stand-in answers with the token of the configured app id, which is Ana's. */
    @Test
    public void facebookSignInRunsTheSuccessPath() {
        SignInActivity a = openSignIn(false);
        a.findViewById(R.id.buttonFacebook).performClick();
        waitFor(finishing(a));

        assertEquals(101, globalContents.getAuthenticatedUser().getPersonID());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFacebookSignInRefusedWhileTheScreenIsAwayClosesItsDialog() {
        // The server does not know this token, so the Facebook sign-in is refused.
        System.setProperty(SimpleFacebook.TOKEN_PROPERTY, "no-such-token");
        SignInActivity a = openSignIn(false);
        a.findViewById(R.id.buttonFacebook).performClick();
        // The dialog is captured right after the click, before pausing, so the test can watch it
        // close.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        controller.pause().stop();
        waitFor(new Condition() {
            public boolean holds() {
                return !dialog.isShowing();
            }
        });
    }

    @Test
    public void linkedInTokenComesBackToSignIn() {
        System.setProperty(LinkedInSignIn.TOKEN_PROPERTY, "li-carla");
        SignInActivity a = openSignIn(false);
        a.findViewById(R.id.buttonLinkedIn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // Sign-in asks for the LinkedIn token with request code 7.
        assertEquals(7, request.requestCode);

        // Builds the LinkedIn screen from the very intent sign-in sent; create alone is enough for
        // it to set RESULT_OK.
        Activity linkedIn = Robolectric.buildActivity(SignInWithLinkedInActivity.class, request.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(linkedIn).getResultCode());
        // Hands the LinkedIn screen's result intent back to sign-in, as the system would.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(linkedIn).getResultIntent());
        waitFor(finishing(a));
        assertEquals(103, globalContents.getAuthenticatedUser().getPersonID());
    }

    @Test
    public void qrSignInEnrolsThenPreQualifiesThenOpensTheEvent() {
        Person gabi = new Person();
        gabi.setPersonID(107);
        gabi.setTokenID("tok-gabi");
        // Gabi is signed in directly, without going through a form.
        globalContents.setAuthenticatedUser(gabi);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEnrollmentActivity.class);
        intent.putExtra("eventID", 2001);
        // Opens enrollment for event 2001, with filled set to false.
        intent.putExtra("filled", false);
        controller = Robolectric.buildActivity(EventEnrollmentActivity.class, intent).setup();
        final Activity a = controller.get();
        // The enrollment screen starts its form only after background work finishes, so the test
        // waits for it.
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(a).peekNextStartedActivityForResult() != null;
            }
        });

        ShadowActivity.IntentForResult form = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DialogFeedbackActivity.class.getName(), form.intent.getComponent().getClassName());
        assertTrue(form.intent.getBooleanExtra("preQualify", false));
        // By the time the form starts, event 2001 is already the current event.
        assertEquals(2001, globalContents.getCurrentEvent().getEventID());

        // Answering the form with RESULT_OK and no data makes enrollment start EventActivity and
        // finish.
        shadowOf(a).receiveResult(form.intent, Activity.RESULT_OK, null);
        assertEquals(EventActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // ---- helpers ----

    /** SignInActivity; forResult makes it started for a result, as EventActivity starts it. */
    private SignInActivity openSignIn(boolean forResult) {
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class);
        if (forResult) {
            // The calling activity is set on the shadow before setup, so it is already in place
            // when onCreate runs.
            shadowOf(c.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), EventActivity.class));
        }
        controller = c.setup();
        // Runs main-looper work still queued after setup.
        idle();
        return c.get();
    }

    private void signIn(SignInActivity a, String username, String password) {
        View form = form(a, R.id.containerBottom);
        type(form, R.id.editUsername, username);
        type(form, R.id.editPassword, password);
        form.findViewById(R.id.buttonNext).performClick();
    }

    private void signUp(SignInActivity a, String username) {
        // The click swaps in the sign-up fragment; idling lets that change complete before the
        // form is looked up in container.
        form(a, R.id.containerBottom).findViewById(R.id.buttonSignUp).performClick();
        idle();
        View form = form(a, R.id.container);
        type(form, R.id.editName, "Nina Test");
        type(form, R.id.editUsername, username);
        type(form, R.id.editPassword, "nina123");
        form.findViewById(R.id.buttonNext).performClick();
    }

    private static View form(SignInActivity a, int containerId) {
        // Returns the view of the fragment held in the given container.
        return a.getSupportFragmentManager().findFragmentById(containerId).getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}
