/*
 * Exercises the lodging flow: the introduction screen, LodgingActivity's fragments (invites, mode
 * selector, rooms and people), the room screen LodgingInnerActivity and inviting a roommate.
 * Server data is reset before every test, and the local lodging and update-manager tables are
 * emptied, so each test starts from the same rooms. Tests navigate by clicking buttons and waiting
 * for currentFragment and its view, then read room and member rows by binding fresh holders
 * through the adapters. A room's result reaches LodgingActivity only when passed by hand with
 * receiveResult, because each screen is opened separately through TestSupport.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.adapter.LodgingAdapter;
import com.dalmeria.inevent.adapter.LodgingInnerAdapter;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LodgingInvitesFragment;
import com.dalmeria.inevent.fragment.LodgingModeSelectorFragment;
import com.dalmeria.inevent.fragment.LodgingRoomsFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.finishing;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.signIn;
import static com.dalmeria.inevent.TestSupport.text;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lodging: the introduction, LodgingActivity's screens, the rooms list, one room
 * (LodgingInnerActivity) and inviting a roommate, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LodgingTest {

    @BeforeClass
    public static void server() {
        // start() runs once for the class; fresh() in setUp then resets the data before each test.
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Each test changes who is in which room.
        TestServer.fresh();
        // Event 2001 is the current event for every screen the test opens.
        GlobalContents globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        globalContents.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001,\"name\":\"Dalmeria Summit\"}", Event.class));
        // Clears the lodging and update-manager rows an earlier test stored, so nothing in them
        // carries over into this test.
        ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getLodgingDao().deleteBuilder().delete();
        ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getUpdateManagerDao().deleteBuilder().delete();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void theIntroductionShowsOnceThenLodgingOpensStraightAway() {
        signIn("{\"personID\":105,\"tokenID\":\"tok-eva\",\"name\":\"Eva Martins\"}");
        // The first open for user 105 stays on the introduction and starts nothing.
        Activity intro = open(LodgingIntroductionActivity.class, null);
        assertFalse(intro.isFinishing());
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        // Closing the introduction starts LodgingActivity and finishes it.
        intro.findViewById(R.id.buttonClose).performClick();
        assertEquals(LodgingActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // A second open finishes at once and goes straight to LodgingActivity, so having seen the
        // introduction is remembered across activity instances.
        Activity again = open(LodgingIntroductionActivity.class, null);
        assertTrue(again.isFinishing());
        assertEquals(LodgingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRoomsShowTheirVacancyAFullRoomRefusesAndJoiningOneClosesLodging() {
        signIn("{\"personID\":105,\"tokenID\":\"tok-eva\",\"name\":\"Eva Martins\"}");
        final LodgingActivity lodging = open(LodgingActivity.class, null);
        waitFor(new Condition() {
            public boolean holds() {
                // The fragment appears only after loading, so both the type and a non-null view
                // are awaited.
                return lodging.currentFragment instanceof LodgingModeSelectorFragment && lodging.currentFragment.getView() != null;
            }
        });
        lodging.findViewById(R.id.buttonRooms).performClick();
        idle();
        assertTrue(lodging.currentFragment instanceof LodgingRoomsFragment);
        final RecyclerView rooms = (RecyclerView) lodging.findViewById(R.id.recyclerView);
        waitFor(new Condition() {
            public boolean holds() {
                // Four rooms are expected once the adapter has loaded.
                return rooms.getAdapter().getItemCount() == 4;
            }
        });
        // Room 101 has its two places taken (grey); Room 103 is empty (green).
        assertEquals("Room 101", text(room(rooms, 0).textName));
        // The indicator background is a ColorDrawable, compared as an int with the resource color.
        assertEquals(color(R.color.backgroundMaxContrast), ((ColorDrawable) room(rooms, 0).indicator.getBackground()).getColor());
        assertEquals("Room 103", text(room(rooms, 2).textName));
        assertEquals(color(R.color.infoBoxGreen), ((ColorDrawable) room(rooms, 2).indicator.getBackground()).getColor());

        // openRoom starts the room screen for a result; joining the full room must show the
        // room-full text and leave the result not OK.
        Activity full = openRoom(lodging, rooms, 0);
        assertTrue(shows(full, "0 of 2 places free").holds());
        full.findViewById(R.id.buttonJoin).performClick();
        waitFor(shows(full, full.getString(R.string.lodging_room_full)));
        assertNotEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());

        // Room 103 starts with no members. After joining, the result must become OK, user 105 must
        // be the only member, the button must read leave and 3 of 4 places must be free.
        final Activity room = openRoom(lodging, rooms, 2);
        assertEquals(new ArrayList<String>(), members(room));
        room.findViewById(R.id.buttonJoin).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(room).getResultCode() == Activity.RESULT_OK;
            }
        });
        assertEquals(Arrays.asList("Eva Martins"), members(room));
        assertEquals(room.getString(R.string.lodging_leave), text(room.findViewById(R.id.buttonJoin)));
        assertTrue(shows(room, "3 of 4 places free").holds());

        // The result reaches the rooms list, which closes lodging.
        shadowOf(lodging).receiveResult(room.getIntent(), Activity.RESULT_OK, null);
        // receiveResult matches the room's starting intent to the rooms list's request, so the
        // result reaches the same handler a real return would.
        assertTrue(lodging.isFinishing());
    }

    @Test
    public void anInviteIsShownAndARoommateIsInvitedUnlessAlreadyLodged() {
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        final LodgingActivity lodging = open(LodgingActivity.class, null);
        waitFor(new Condition() {
            public boolean holds() {
                return lodging.currentFragment instanceof LodgingInvitesFragment && lodging.currentFragment.getView() != null;
            }
        });
        // User 101 has a pending invite, so lodging opens on the invites list with Room 104 first.
        assertEquals("Room 104", text(room((RecyclerView) lodging.findViewById(R.id.recyclerView), 0).textName));

        // The other-option button leaves the invites list for the mode selector.
        lodging.findViewById(R.id.buttonOther).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return lodging.currentFragment instanceof LodgingModeSelectorFragment && lodging.currentFragment.getView() != null;
            }
        });
        // The people button must be enabled for this user before it is clicked.
        assertTrue(lodging.findViewById(R.id.buttonPeople).isEnabled());
        lodging.findViewById(R.id.buttonPeople).performClick();
        idle();
        assertTrue(lodging.currentFragment instanceof NetworkingFragment);
        final ListView people = (ListView) lodging.findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                // More than three people must be loaded before invite() searches the list by id.
                return people.getAdapter() != null && people.getAdapter().getCount() > 3;
            }
        });

        // Person 102 already has a room, so the invite is refused with the already-enrolled
        // message and lodging stays open.
        invite(lodging, people, 102);
        waitFor(shows(lodging, lodging.getString(R.string.snackbar_text_already_enrolled_lodging)));
        assertFalse(lodging.isFinishing());

        // Person 110 has no room; inviting them finishes lodging and starts the room screen with
        // reload set.
        invite(lodging, people, 110);
        waitFor(new Condition() {
            public boolean holds() {
                return lodging.isFinishing();
            }
        });
        Intent started = shadowOf(lodging).getNextStartedActivity();
        assertEquals(LodgingInnerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("reload", false));
        Activity room = open(LodgingInnerActivity.class, started);
        // The reopened room lists its members in order, with the new invitee marked waiting.
        assertEquals(Arrays.asList("Diego Rocha", "Ana Souza", "Sofia Staff (waiting)"), members(room));
    }

    @Test
    public void acceptingAnInviteConfirmsTheUserAndClosesLodging() {
        signIn("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}");
        final LodgingActivity lodging = open(LodgingActivity.class, null);
        waitFor(new Condition() {
            public boolean holds() {
                return lodging.currentFragment instanceof LodgingInvitesFragment && lodging.currentFragment.getView() != null;
            }
        });
        // The action bar title is empty on the invites screen.
        assertEquals("", lodging.getSupportActionBar().getTitle().toString());
        final Activity room = openRoom(lodging, (RecyclerView) lodging.findViewById(R.id.recyclerView), 0);
        // User 101 is listed as waiting until joining; joining confirms them, turns the button to
        // leave and sets the OK result.
        assertEquals(Arrays.asList("Felipe Costa", "Ana Souza (waiting)"), members(room));
        room.findViewById(R.id.buttonJoin).performClick();
        waitFor(shows(room, room.getString(R.string.lodging_leave)));
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals(Arrays.asList("Felipe Costa", "Ana Souza"), members(room));
        shadowOf(lodging).receiveResult(room.getIntent(), Activity.RESULT_OK, null);
        assertTrue(lodging.isFinishing());
    }

    @Test
    public void afterLeavingItsRoomLodgingOffersTheServersRooms() {
        signIn("{\"personID\":102,\"tokenID\":\"tok-bruno\",\"name\":\"Bruno Lima\"}");
        // User 102 already has a room, so LodgingActivity finishes at once after starting that
        // room's screen.
        LodgingActivity first = open(LodgingActivity.class, null);
        waitFor(finishing(first));
        // ended as Android ends a finished screen, so it leaves the bus and answers no later result
        TestSupport.controllers.get(TestSupport.controllers.size() - 1).pause().stop().destroy();
        Activity room = open(LodgingInnerActivity.class, shadowOf(first).getNextStartedActivity());
        // For a member the same button leaves the room, after which it reads join.
        room.findViewById(R.id.buttonJoin).performClick();
        waitFor(shows(room, room.getString(R.string.lodging_join)));

        // With no room any more, the same user now gets the mode selector with people enabled and
        // all four rooms.
        final LodgingActivity lodging = open(LodgingActivity.class, null);
        waitFor(new Condition() {
            public boolean holds() {
                return lodging.currentFragment instanceof LodgingModeSelectorFragment && lodging.currentFragment.getView() != null;
            }
        });
        assertTrue(lodging.findViewById(R.id.buttonPeople).isEnabled());
        lodging.findViewById(R.id.buttonRooms).performClick();
        idle();
        assertEquals(4, ((RecyclerView) lodging.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** Taps the person in the people list and says yes to the invite. */
    private static void invite(LodgingActivity lodging, ListView people, int personID) {
        // The scan has no end check, so personID must be in the list.
        int i = 0;
        while (((PeopleAdapter.Row) people.getAdapter().getItem(i)).personID != personID) {
            i++;
        }
        // Clicks with a null view, using i as both position and id.
        people.performItemClick(null, i, i);
        // Lets the confirmation dialog appear so it is the latest dialog when its positive button
        // is taken.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a room of the list and opens the room screen it starts for a result. */
    private Activity openRoom(LodgingActivity lodging, RecyclerView rooms, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the list is
        // scrolled and idled first.
        rooms.scrollToPosition(position);
        idle();
        rooms.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click starts the room for a result; this takes that start from the shadow and opens
        // its intent as a separate activity.
        ShadowActivity.IntentForResult started = shadowOf(lodging).getNextStartedActivityForResult();
        assertEquals(LodgingInnerActivity.class.getName(), started.intent.getComponent().getClassName());
        final Activity room = open(LodgingInnerActivity.class, started.intent);
        waitFor(new Condition() {
            public boolean holds() {
                // A visible join button is taken as the sign that the room has loaded.
                return room.findViewById(R.id.buttonJoin).getVisibility() == View.VISIBLE;
            }
        });
        return room;
    }

    /** The room's members as shown: name, and "(waiting)" for an invite not yet accepted. */
    private static List<String> members(Activity room) {
        RecyclerView list = (RecyclerView) room.findViewById(R.id.recyclerView);
        LodgingInnerAdapter adapter = (LodgingInnerAdapter) list.getAdapter();
        List<String> members = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each member, so members outside the visible area are
            // included too.
            LodgingInnerAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            // A member whose invite is still open reads "name (waiting)".
            members.add(text(holder.name) + (holder.waitingForApproval.getVisibility() == View.VISIBLE ? " (waiting)" : ""));
        }
        return members;
    }

    private static LodgingAdapter.ViewHolder room(RecyclerView list, int position) {
        LodgingAdapter adapter = (LodgingAdapter) list.getAdapter();
        // A detached holder of view type 0, bound to the given position.
        LodgingAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static int color(int res) {
        // getColor without a theme returns the packed ARGB int that ColorDrawable.getColor() is
        // compared against.
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }
}
