/*
 * Exercises GamingActivity's task list, podium and task detail, and DialogQuizActivity's results.
 * Each test signs in as one user before opening its screen. Screens open through TestSupport, and
 * waitFor polls until the loaded adapters reach an expected size. Podium rows are read by binding
 * a fresh view holder through the adapter rather than from laid-out views. Server data is reset
 * once for the class, so a task submitted in one test is still there for the others, which is why
 * the podium test compares only the first four rows.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.adapter.GamingPodiumAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.GamingPodiumFragment;
import com.dalmeria.inevent.fragment.GamingTaskDetailFragment;
import com.dalmeria.inevent.fragment.QuizResultFragment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.signIn;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gaming and the quiz results: GamingActivity with its podium and task
 * detail, and DialogQuizActivity, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GamingTest {

    @BeforeClass
    public static void server() {
        // Runs once before all tests of this class, not before each test.
        TestServer.fresh();
    }

    @Before
    public void setUp() throws Exception {
        // Event 2001 becomes the current event for every screen the test opens.
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication())
                .setCurrentEvent(new Gson().fromJson("{\"eventID\":2001,\"name\":\"Dalmeria Summit\"}", Event.class));
        // The tasks come from the server for the user signed in, not from an earlier test's rows.
        ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getGamificationDao().deleteBuilder().delete();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void thePodiumListsPeopleByPointsWithTheFirstInGold() {
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        GamingActivity gaming = open(GamingActivity.class, null);
        // (Eva comes fifth once the other test has submitted her task.)
        List<String> podium = podium(gaming).subList(0, 4);
        // Rows read "rank name points"; ranks 2 and 3 both have 25 points, so the order between
        // equal scores is checked too.
        assertEquals(Arrays.asList("1 Ana Souza 30", "2 Carla Mendes 25", "3 Diego Rocha 25", "4 Bruno Lima 10"), podium);
        // Only the first row's icon is shown; from row 1 on it is GONE.
        assertEquals(View.VISIBLE, row(gaming, 0).icon.getVisibility());
        assertEquals(View.GONE, row(gaming, 1).icon.getVisibility());
    }

    @Test
    public void aTaskShowsItsPointsAndWhoDidItAndSubmittingItChangesThePodium() {
        signIn("{\"personID\":105,\"tokenID\":\"tok-eva\",\"name\":\"Eva Martins\"}");
        final GamingActivity gaming = open(GamingActivity.class, null);
        final ListView tasks = (ListView) gaming.findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                // User 105 is expected to have four tasks once the list has loaded.
                return tasks.getAdapter().getCount() == 4;
            }
        });
        // A click at position 0 with a null view opens the first task; idle() lets the fragment
        // change run so currentFragment is the detail.
        tasks.performItemClick(null, 0, 0);
        idle();
        assertTrue(gaming.currentFragment instanceof GamingTaskDetailFragment);
        assertEquals("Check in at the event", text(gaming, R.id.taskTiTle));
        // The points tag reads the star glyph string followed by " 10"; tag() also checks that it
        // is the container's only child.
        assertEquals(gaming.getString(R.string.md_star) + " 10", tag(gaming, R.id.pointsTag));
        assertEquals(gaming.getString(R.string.pending), tag(gaming, R.id.statusTag));
        final RecyclerView done = (RecyclerView) gaming.currentFragment.getView().findViewById(R.id.recyclerView);
        waitFor(new Condition() {
            public boolean holds() {
                // The adapter is set only once loading ends, so null is checked before the count
                // of three people.
                return done.getAdapter() != null && done.getAdapter().getItemCount() == 3;
            }
        });

        // Submitting must show the synchronized message, after which the status tag reads sent and
        // the submit button reads waiting approval.
        gaming.findViewById(R.id.btnSubmit).performClick();
        waitFor(shows(gaming, gaming.getString(R.string.toastSyncronized)));
        // Redrawn once, not added to: one status tag.
        assertEquals(gaming.getString(R.string.sent), tag(gaming, R.id.statusTag));
        assertEquals(gaming.getString(R.string.waiting_approval), text(gaming, R.id.btnSubmit));

        // Up closes the detail; the list shows the task sent, and the podium has Eva.
        shadowOf(gaming).clickMenuItem(android.R.id.home);
        // Lets the Up action run before checking that the detail container is GONE.
        idle();
        assertEquals(View.GONE, gaming.findViewById(R.id.container).getVisibility());
        // A list row's text is the points string for 10 and the sent label, joined by a middle
        // dot.
        assertTrue(shows(gaming, gaming.getString(R.string.gaming_points, 10) + " · " + gaming.getString(R.string.sent)).holds());
        // podium() opens the podium again from the task list; after the submission user 105 must
        // rank fifth with 10 points.
        assertTrue(podium(gaming).contains("5 Eva Martins 10"));
    }

    @Test
    public void theQuizResultsListTheOptionsByVotes() {
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogQuizActivity.class);
        intent.putExtra("quizID", 9501);
        final DialogQuizActivity quiz = open(DialogQuizActivity.class, intent);
        // Waits first for the question text and then for its three options.
        waitFor(shows(quiz, "Which sync strategy do you use?"));
        final ListView options = (ListView) quiz.findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                return options.getAdapter().getCount() == 3;
            }
        });
        // The first fragment must be QuizResultFragment, so the quiz opens on its results. Each
        // option row shows its label in text1 and its vote count in text2, with the singular word
        // for one vote.
        assertTrue(quiz.getSupportFragmentManager().getFragments().get(0) instanceof QuizResultFragment);
        // getView with a null convertView builds a new row on each call, so rows are read without
        // laying out the list.
        assertEquals("CRDTs", text(options.getAdapter().getView(0, null, options), android.R.id.text1));
        assertEquals("2 votes", text(options.getAdapter().getView(0, null, options), android.R.id.text2));
        assertEquals("1 vote", text(options.getAdapter().getView(2, null, options), android.R.id.text2));
    }

    @Test
    public void aRefusedTokenClosesTheQuizAndAsksToSignInAgain() {
        // Token tok-old must be refused: the quiz finishes without any tap, and the latest toast
        // asks the user to sign in again.
        signIn("{\"personID\":101,\"tokenID\":\"tok-old\",\"name\":\"Ana Souza\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogQuizActivity.class);
        intent.putExtra("quizID", 9501);
        final Activity quiz = open(DialogQuizActivity.class, intent);
        waitFor(new Condition() {
            public boolean holds() {
                return quiz.isFinishing();
            }
        });
        assertEquals(quiz.getString(R.string.toastPleaseSignInAgain), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Opens the podium and returns its rows as "rank name points"; back closes it again. */
    private static List<String> podium(final GamingActivity gaming) {
        // The podium button must be on screen; clicking it replaces the current fragment with
        // GamingPodiumFragment.
        gaming.findViewById(R.id.buttonPodium).performClick();
        idle();
        assertTrue(gaming.currentFragment instanceof GamingPodiumFragment);
        final RecyclerView list = (RecyclerView) gaming.currentFragment.getView().findViewById(R.id.recyclerView);
        waitFor(new Condition() {
            public boolean holds() {
                // Waits for at least one row; the count read afterwards is the list as loaded at
                // that moment.
                return list.getAdapter().getItemCount() > 0;
            }
        });
        List<String> rows = new ArrayList<>();
        // Rows are built through row() rather than taken from laid-out children, so rows beyond
        // the visible area are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            GamingPodiumAdapter.ViewHolder row = row(gaming, i);
            // The badge holds the rank, joined by spaces with the name and the points, e.g. "4
            // Bruno Lima 10".
            rows.add(row.badge.getText() + " " + row.txtUser.getText() + " " + row.txtPoints.getText());
        }
        return rows;
    }

    private static GamingPodiumAdapter.ViewHolder row(GamingActivity gaming, int position) {
        RecyclerView list = (RecyclerView) gaming.currentFragment.getView().findViewById(R.id.recyclerView);
        GamingPodiumAdapter adapter = (GamingPodiumAdapter) list.getAdapter();
        // A detached holder of view type 0 is created and the position is bound into it, which
        // assumes the adapter uses that single view type.
        GamingPodiumAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /** The text of the one tag in a tag container. */
    private static String tag(GamingActivity gaming, int id) {
        LinearLayout tags = (LinearLayout) gaming.currentFragment.getView().findViewById(id);
        // Exactly one child is required, so a redraw that appends a second tag fails here.
        assertEquals(1, tags.getChildCount());
        return TestSupport.text(tags.getChildAt(0));
    }

    private static String text(GamingActivity gaming, int id) {
        // Searches the current fragment's view, not the whole activity.
        return text(gaming.currentFragment.getView(), id);
    }

    private static String text(View parent, int id) {
        return TestSupport.text(parent.findViewById(id));
    }
}
