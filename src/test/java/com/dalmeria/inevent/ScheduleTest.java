/*
 * Exercises the schedule screens, the lecture and meeting screens and the itinerary against the
 * shared TestServer, reading rows back through the adapters. setUp rebuilds the current event from
 * today's UTC midnight, signs Ana in, stores an empty CompanyTool and empties the cached lecture,
 * meeting, tag, update and event-tool tables, so each test's opened screen loads from the server.
 * Helpers map pager positions to built pages (page), bind a fresh holder for every adapter item
 * (rows, titles), or scroll a real list to find a laid-out row (row); Condition factories let
 * waitFor poll until data arrives. A test opens a screen, waits for a known title, then acts.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule: ScheduleFragment in ScheduleActivity and EventActivity, its rows,
 * filter and calendar, and the Lecture and Meeting screens, against the server stand-in. The seed
 * event 2001 runs from yesterday to tomorrow (UTC); Ana (101) is enrolled in 3001 and 3002
 * (yesterday), 3003 and 3006 (today), and hosts meeting 4001 today.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    /**
     * The signed-in user's JSON; its personID picks the enrolments and meetings the personal
     * schedule shows.
     */
    private static final String ANA = "{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}";

    /**
     * Set in setUp and reused by tearDown and approved().
     */
    private DatabaseHelper db;

    /**
     * Runs before this class's tests, so they start from the seeded enrolments.
     */
    @BeforeClass
    public static void server() {
        // Other tests may have changed enrolments in the shared server.
        TestServer.fresh();
    }

    @Before
    public void setUp() throws Exception {
        // Epoch millis of the current UTC midnight: now minus its remainder mod DAY. With now at
        // 129,600,000 (a day and a half) the remainder is 43,200,000 and today is 86,400,000; the
        // event then runs from today − DAY to today + 2 × DAY − 60,000, one minute before the
        // midnight that ends tomorrow.
        long today = System.currentTimeMillis() - System.currentTimeMillis() % DAY;
        GlobalContents gc = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        gc.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001,\"name\":\"Dalmeria Summit\",\"filled\":true,\"dateBegin\":"
                + (today - DAY) + ",\"dateEnd\":" + (today + 2 * DAY - 60000) + "}", Event.class));
        gc.storeCurrentEventForSession();
        gc.setAuthenticatedUser(new Gson().fromJson(ANA, Person.class));
        // An empty CompanyTool leaves the feed flag unset; the year-mode test overrides it.
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), CompanyTool.fromJson("{}"));
        // The database outlives each test: start from an empty schedule that is due for refresh.
        db = ContentHelper.getDbHelper(RuntimeEnvironment.getApplication());
        db.getLectureDao().deleteBuilder().delete();
        db.getMeetingDao().deleteBuilder().delete();
        db.getTagDao().deleteBuilder().delete();
        // With the update records gone, the screen cannot treat the cache as fresh and must ask
        // the server.
        db.getUpdateManagerDao().deleteBuilder().delete();
        // Removing event tools here as well keeps year mode off even if an earlier test ended
        // before its tearDown cleanup.
        db.getEventToolDao().deleteBuilder().delete();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the activities TestSupport opened, so their bus subscriptions end before the next
        // test.
        closeAll();
        // The year mode set here must not reach the tests that follow.
        db.getEventToolDao().deleteBuilder().delete();
    }

    @Test
    public void dayPagesShowTheUsersOwnActivitiesAndMeetingsOnTheirDays() {
        final ScheduleActivity a = openSchedule();
        // Opens on today's page, in personal mode, loaded on open.
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("My schedule", a.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Opening keynote", "Design systems at scale"), titles(a, 0));
        assertEquals(Arrays.asList("Building offline-first apps", "Meeting with Eva Martins", "Panel: the future of events"), titles(a, 1));
        assertEquals(Arrays.asList("Meeting with Bruno Lima"), titles(a, 2));
        // Meeting rows reuse the speakers line for the meeting's place and hide the enrol button.
        ScheduleAdapter.ViewHolder meeting = row(a, 2, "Meeting with Bruno Lima");
        assertEquals("Lounge", meeting.lectureSpeakers.getText().toString());
        assertEquals(View.INVISIBLE, meeting.leftButton.getVisibility());
    }

    @Test
    public void aGuestGetsTheWholeScheduleWithoutTheToggle() {
        // A null user is a guest: no personal schedule exists, so the full one loads.
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).setAuthenticatedUser(null);
        ScheduleActivity a = open(ScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        // Pricing for startups is not in Ana's schedule, so its presence shows the full list has
        // loaded.
        waitFor(lists(a, 1, "Pricing for startups", true));
        assertEquals(Arrays.asList("Building offline-first apps", "Hands-on: event analytics", "Pricing for startups",
                "Panel: the future of events"), titles(a, 1));
        // The personal/full toggle is hidden for a guest.
        assertEquals(View.GONE, a.fabWheel.getVisibility());
    }

    @Test
    public void toggleLoadsTheGeneralScheduleWithAddAndRemoveThenGoesBack() {
        final ScheduleActivity a = openGeneral();
        assertEquals("Full schedule", a.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Building offline-first apps", "Hands-on: event analytics", "Meeting with Eva Martins",
                "Pricing for startups", "Panel: the future of events"), titles(a, 1));
        // The left button reflects enrolment: Remove for an activity Ana is in, Add for one she is
        // not.
        assertEquals("Remove", row(a, 1, "Building offline-first apps").leftButtonText.getText().toString());
        assertEquals("Add", row(a, 1, "Pricing for startups").leftButtonText.getText().toString());

        // A second click on the toggle returns to the personal schedule, from which Pricing for
        // startups drops out.
        a.fabWheel.performClick();
        waitFor(lists(a, 1, "Pricing for startups", false));
        assertEquals("My schedule", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void enrolThenLeaveAnActivityAndAFullOneIsRefused() throws Exception {
        final ScheduleActivity a = openGeneral();
        // Enrolling is confirmed by polling the stored lecture until its approved value becomes
        // "1".
        row(a, 1, "Pricing for startups").leftButton.performClick();
        waitFor(approved(3005, "1"));
        assertEquals("Remove", row(a, 1, "Pricing for startups").leftButtonText.getText().toString());

        // The row is looked up again, because the first holder may have been rebound after the
        // refresh.
        row(a, 1, "Pricing for startups").leftButton.performClick();
        waitFor(approved(3005, "0"));
        assertEquals("Add", row(a, 1, "Pricing for startups").leftButtonText.getText().toString());

        // Two seats, both taken: refused with a snackbar, and nothing changes.
        row(a, 1, "Hands-on: event analytics").leftButton.performClick();
        // Refusal is read from the snackbar, which row() made findable by scrolling the row into
        // view.
        waitFor(shows(a, "This activity is full"));
        // The stored lecture 3004 must not have turned approved after the refusal.
        assertFalse("1".equals(db.getLectureDao().queryForId(3004).getApproved()));
    }

    @Test
    public void filterByPlaceAndByTagNarrowsTheRows() {
        // The filter bar shows once the first load has stored the places.
        final ScheduleActivity a = openGeneral();
        // The filter bar only appears once the places are stored, which openGeneral's wait
        // guarantees.
        View bar = a.findViewById(R.id.layoutScheduleFilter);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("All places", ((TextView) a.findViewById(R.id.filterName)).getText().toString());

        bar.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutFilterDetails).getVisibility());
        ListView places = (ListView) a.findViewById(R.id.listPlaces);
        // Three entries in the places adapter.
        assertEquals(3, places.getAdapter().getCount());
        // Found by name, not by a fixed index, so the test does not depend on the order of places;
        // left at -1 the click below would not select Room B.
        int roomB = -1;
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            View row = places.getAdapter().getView(i, null, places);
            if ("Room B".equals(((TextView) row.findViewById(R.id.placeName)).getText().toString())) {
                roomB = i;
            }
        }
        // performItemClick with a null view still notifies the list's item-click listener with
        // this position and id.
        places.performItemClick(null, roomB, roomB);
        a.findViewById(R.id.showResult).performClick();
        // Runs the posted work so the filtered pages are rebuilt before they are read.
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.layoutFilterDetails).getVisibility());
        assertEquals("Room B", ((TextView) a.findViewById(R.id.filterName)).getText().toString());
        assertEquals(Arrays.asList("Hands-on: event analytics", "Meeting with Eva Martins"), titles(a, 1));
        // Nothing in Room B yesterday: the empty state in place of the list.
        assertEquals(View.VISIBLE, ((View) page(a, 0).getParent().getParent()).findViewById(R.id.layoutNoContent).getVisibility());
        // The empty state replaces the list by hiding it, which rows() then reads as no rows.
        assertEquals(View.GONE, page(a, 0).getVisibility());

        // Places cleared, tag Keynote chosen: the keynote and the panel across the days.
        bar.performClick();
        // Clearing the places first means the tag alone narrows the rows below.
        a.findViewById(R.id.buttonResetPlaces).performClick();
        ViewGroup tags = (ViewGroup) a.findViewById(R.id.listTags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Tag chips show their names upper-cased, so the match is on "KEYNOTE".
            if ("KEYNOTE".equals(((TextView) tags.getChildAt(i)).getText().toString())) {
                tags.getChildAt(i).performClick();
            }
        }
        a.findViewById(R.id.showResult).performClick();
        idle();
        assertEquals("All places", ((TextView) a.findViewById(R.id.filterName)).getText().toString());
        assertEquals(Arrays.asList("Opening keynote"), titles(a, 0));
        assertEquals(Arrays.asList("Meeting with Eva Martins", "Panel: the future of events"), titles(a, 1));
    }

    @Test
    public void aRowBoundAfterAHighlightedActivityIsNoLongerBold() {
        ScheduleActivity a = openSchedule();
        // The live demo's place among the rows follows the clock, so the rows are found by title.
        List<String> shown = new ArrayList<>();
        // Uses rows(), not titles(), so the live demo stays in and the indices match the adapter's
        // positions.
        for (ScheduleAdapter.ViewHolder row : rows(a, 1)) {
            shown.add(row.lectureTitle.getText().toString());
        }
        RecyclerView list = page(a, 1);
        ScheduleAdapter adapter = (ScheduleAdapter) list.getAdapter();
        // One holder bound twice, as recycling would: bold from the highlighted row must not stay
        // on the next row bound into it.
        ScheduleAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        // indexOf gives -1 for a missing title, which would make this bind fail rather than pass
        // silently.
        adapter.bindViewHolder(holder, shown.indexOf("Panel: the future of events"));
        assertEquals(Typeface.BOLD, holder.lectureTitle.getTypeface().getStyle());
        adapter.bindViewHolder(holder, shown.indexOf("Building offline-first apps"));
        assertEquals("Building offline-first apps", holder.lectureTitle.getText().toString());
        assertEquals(Typeface.NORMAL, holder.lectureTitle.getTypeface().getStyle());
    }

    @Test
    public void tappingALectureOrAMeetingOpensItsScreenWithItsButtons() {
        ScheduleActivity a = openSchedule();
        // A click on the row's item view starts the lecture screen, caught here as the next
        // started intent.
        row(a, 0, "Opening keynote").itemView.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LectureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3001, intent.getIntExtra("lectureID", -1));
        // The captured intent is opened for real, so the lecture screen reads lecture 3001 from
        // the database filled by the schedule load.
        Activity lecture = open(LectureActivity.class, intent);
        assertTrue(shows(lecture, "Opening keynote").holds());
        assertTrue(shows(lecture, "Main Hall").holds());
        assertTrue(shows(lecture, "Eva Martins").holds());
        lecture.findViewById(R.id.buttonFeedback).performClick();
        // The feedback button passes the lecture as activityID, not lectureID.
        assertEquals(3001, shadowOf(lecture).getNextStartedActivity().getIntExtra("activityID", -1));
        lecture.findViewById(R.id.buttonMaterials).performClick();
        Intent materials = shadowOf(lecture).getNextStartedActivity();
        assertEquals(MaterialsActivity.class.getName(), materials.getComponent().getClassName());
        assertEquals(3001, materials.getIntExtra("lectureID", -1));

        row(a, 1, "Meeting with Eva Martins").itemView.performClick();
        intent = shadowOf(a).getNextStartedActivity();
        // Meeting rows start the meeting screen with meetingID in place of lectureID.
        assertEquals(4001, intent.getIntExtra("meetingID", -1));
        Activity meeting = open(MeetingSingleActivity.class, intent);
        assertTrue(shows(meeting, "Table 4").holds());
        meeting.findViewById(R.id.buttonFeedback).performClick();
        Intent feedback = shadowOf(meeting).getNextStartedActivity();
        assertEquals(DialogFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(4001, feedback.getIntExtra("meetingID", -1));

        // A lecture that is gone from the table: a toast, and the screen closes.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), LectureActivity.class).putExtra("lectureID", 999);
        // An id with no stored lecture makes the screen finish during creation.
        assertTrue(open(LectureActivity.class, gone).isFinishing());
    }

    @Test
    public void itineraryShowsOnlyTheUsersOwnScheduleWithoutTheToggle() {
        // The itinerary reuses the schedule pages but only in personal mode.
        final Activity a = open(ItineraryActivity.class, new Intent(RuntimeEnvironment.getApplication(), ItineraryActivity.class));
        waitFor(lists(a, 1, "Building offline-first apps", true));
        assertEquals(Arrays.asList("Building offline-first apps", "Meeting with Eva Martins", "Panel: the future of events"), titles(a, 1));
        // In the itinerary the toggle is the fab2 view, which stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fab2).getVisibility());
        row(a, 1, "Panel: the future of events").itemView.performClick();
        assertEquals(3006, shadowOf(a).getNextStartedActivity().getIntExtra("lectureID", -1));
    }

    @Test
    public void failedPullToRefreshInGeneralModeKeepsTheGeneralSchedule() {
        final ScheduleActivity a = openGeneral();
        // With the server stopped, the pull's request fails and produces the network-error
        // snackbar.
        TestServer.stop();
        try {
            // The finally block restarts a fresh server even if this wait fails, so later tests
            // still have one.
            pull(page(a, 1));
            waitFor(shows(a, a.getString(R.string.snackbar_text_network_error)));
        } finally {
            TestServer.fresh();
        }
        // A failed refresh must not fall back to the personal schedule.
        assertEquals("Full schedule", a.getSupportActionBar().getTitle().toString());
        assertTrue(titles(a, 1).contains("Pricing for startups"));
    }

    @Test
    public void aRefreshAnsweredWithNoBodyStopsTheSpinner() {
        ScheduleActivity a = openSchedule();
        ViewGroup layout = (ViewGroup) page(a, 1).getParent();
        // The pull starts the refresh, which shows the spinner until an answer arrives.
        pull(page(a, 1));
        // Delivered at once, ahead of the server's answer, which waits on the looper.
        EventBus.getDefault().post(new LectureService.LectureMeetingListEvent(Response.success((JsonElement) null)));
        // The last ProgressBar child of the page's layout is taken; a layout without one leaves
        // spinner null and the assertion throws.
        View spinner = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ProgressBar) {
                spinner = layout.getChildAt(i);
            }
        }
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void yearModeShowsTheWeekInTheToolbarAndADayTapJumpsToItsWeek() throws Exception {
        // Saving an EventTool for event 2001 switches the schedule into its week-by-week year
        // mode.
        new EventTool(2001, false).saveToBD(RuntimeEnvironment.getApplication());
        // With the feed on, the event refresh leaves the tab shown alone.
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), CompanyTool.fromJson("{\"feed\":true}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        // Opens the event screen straight on the schedule tab.
        intent.putExtra("showPage", new Tab(Tab.Type.SCHEDULE));
        final EventActivity a = open(EventActivity.class, intent);
        waitFor(new Condition() {
            public boolean holds() {
                // The fragment is created asynchronously; its view must exist before the toolbar
                // and pager are read.
                return a.currentFragment instanceof ScheduleFragment && a.currentFragment.getView() != null;
            }
        });
        LocalDate today = LocalDate.now(DateTimeZone.UTC);
        assertEquals(View.VISIBLE, a.toolbarCalendar.getVisibility());
        assertEquals(week(today), a.toolbarCalendarText.getText().toString());
        // Seven pages, Monday first; Joda counts Monday as 1, so a Wednesday (3) is page 2.
        assertEquals(7, pager(a).getAdapter().getCount());
        assertEquals(today.getDayOfWeek() - 1, pager(a).getCurrentItem());

        // The general schedule puts each activity on its weekday's page.
        a.fabWheel.performClick();
        // In year mode the current page is today's weekday, where Pricing for startups should
        // appear.
        waitFor(lists(a, pager(a).getCurrentItem(), "Pricing for startups", true));

        // A tap on a day one week away shows that week.
        a.toolbarCalendar.performClick();
        // Lets the calendar lay out before its cells are measured for tapping.
        idle();
        // Keeps the target in the shown month: the 20th becomes the 13th, the 5th becomes the
        // 12th, so the day is on the current calendar grid.
        LocalDate target = today.getDayOfMonth() <= 14 ? today.plusDays(7) : today.minusDays(7);
        tapDay(a, target);
        assertEquals(week(target), a.toolbarCalendarText.getText().toString());
        assertEquals(View.GONE, a.calendarLayout.getVisibility());
        // The tapped week's page for the same weekday must not carry today's activity.
        assertFalse(titles(a, pager(a).getCurrentItem()).contains("Pricing for startups"));

        // Moving a month forward updates the calendar's title; the comparison ignores case, since
        // the shown month name's case is not fixed.
        a.monthForward.performClick();
        assertEquals(today.plusMonths(1).toString("MMMM yyyy").toLowerCase(), a.month.getText().toString().toLowerCase());
    }

    // ---- helpers ----

    private ScheduleActivity openSchedule() {
        final ScheduleActivity a = open(ScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        // Ana's first activity today marks the personal schedule as loaded.
        waitFor(lists(a, 1, "Building offline-first apps", true));
        return a;
    }

    /** ScheduleActivity switched to the general schedule. */
    private ScheduleActivity openGeneral() {
        final ScheduleActivity a = openSchedule();
        // One click on the toggle switches to the full schedule.
        a.fabWheel.performClick();
        waitFor(lists(a, 1, "Pricing for startups", true));
        return a;
    }

    private Condition approved(final int activityID, final String value) {
        return new Condition() {
            public boolean holds() {
                try {
                    // DAO calls throw checked exceptions, which holds() cannot declare, so they
                    // are rethrown unchecked.
                    return value.equals(db.getLectureDao().queryForId(activityID).getApproved());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.viewPager);
    }

    /**
     * The list of the pager's page at this position. The built pages are the current one and its
     * neighbours, side by side from left to right.
     */
    private static RecyclerView page(Activity a, int position) {
        ViewPager pager = pager(a);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        Collections.sort(pages, new Comparator<View>() {
            public int compare(View x, View y) {
                // Children are sorted by left edge, because their order in the pager need not
                // match their page order.
                return x.getLeft() - y.getLeft();
            }
        });
        // The first built page is the current one minus the offscreen limit, floored at 0. With
        // current 1 and limit 1 it is 0, so position 2 maps to index 2; with current 3 it is 2, so
        // position 1 maps to -1 and null is returned.
        int index = position - Math.max(0, pager.getCurrentItem() - pager.getOffscreenPageLimit());
        return index < 0 || index >= pages.size() ? null : (RecyclerView) pages.get(index).findViewById(R.id.recyclerView);
    }

    /** The rows of a day page, each bound afresh (nothing when the page is not built or empty). */
    private static List<ScheduleAdapter.ViewHolder> rows(Activity a, int position) {
        List<ScheduleAdapter.ViewHolder> rows = new ArrayList<>();
        RecyclerView list = page(a, position);
        // A list that is not visible is the empty state, so it yields no rows.
        if (list == null || list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        ScheduleAdapter adapter = (ScheduleAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Fresh holders of view type 0 are bound directly, so every item is read without
            // scrolling; rows holding a meeting are assumed to bind into the same holder class.
            ScheduleAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    /** The titles on a day page, less the live demo, whose day and place in the list follow the clock. */
    private static List<String> titles(Activity a, int position) {
        List<String> titles = new ArrayList<>();
        for (ScheduleAdapter.ViewHolder row : rows(a, position)) {
            titles.add(row.lectureTitle.getText().toString());
        }
        // List.remove(Object) drops only the first match, which suffices for one live demo per
        // page.
        titles.remove("Live demo: check-in in a minute");
        return titles;
    }

    /** The shown row with this title (scrolled to, so that snackbars find their screen). */
    private static ScheduleAdapter.ViewHolder row(Activity a, int position, String title) {
        RecyclerView list = page(a, position);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolls to each position and idles so the list lays the row out as a real child,
            // whose views then belong to the shown screen.
            list.scrollToPosition(i);
            idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                ScheduleAdapter.ViewHolder holder = (ScheduleAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(c));
                if (title.equals(holder.lectureTitle.getText().toString())) {
                    return holder;
                }
            }
        }
        // No match after scrolling through every position fails the test with the page and title.
        throw new AssertionError("no row " + title + " on page " + position);
    }

    /** Pulls the page's list down, as a finger does, past the refresh distance. */
    private static void pull(RecyclerView list) {
        View layout = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 100 and 400, up at 400: a 390-pixel drag spread over 150 ms.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    /** "MM/dd - MM/dd", Monday to Sunday of the date's week. */
    private static String week(LocalDate date) {
        // Subtracting dayOfWeek − 1 days gives Monday: a Thursday (4) goes back 3 days.
        LocalDate monday = date.minusDays(date.getDayOfWeek() - 1);
        return monday.toString("MM/dd") + " - " + monday.plusDays(6).toString("MM/dd");
    }

    /** Taps the day's cell of the toolbar calendar (7 columns from Monday, a header row first). */
    private static void tapDay(EventActivity a, LocalDate day) {
        View calendar = a.calendarView;
        // Calendar.getInstance uses the default zone; only the weekday of the month's first day is
        // read from it.
        Calendar first = Calendar.getInstance();
        first.set(day.getYear(), day.getMonthOfYear() - 1, 1);
        // Calendar counts Sunday 1 to Saturday 7, so (dow + 5) % 7 gives Monday 0 to Sunday 6;
        // adding day − 1 gives the cell. A month starting on Wednesday (4 → 2) puts the 10th in
        // cell 11: column 4, row 1.
        int cell = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + day.getDayOfMonth() - 1;
        float x = calendar.getWidth() / 7f * (cell % 7 + 0.5f);
        // Each row is a seventh of the height and the header takes row 0, so day row r is centred
        // at (r + 1.5) sevenths: row 1 lands at 2.5 sevenths.
        float y = calendar.getHeight() / 7f * (cell / 7 + 1.5f);
        long t = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** True once the day page lists (or no longer lists) a row with this title. */
    private static Condition lists(final Activity a, final int position, final String title, final boolean listed) {
        return new Condition() {
            public boolean holds() {
                // Comparing with listed lets one condition wait either for a title to appear or
                // for it to go.
                return titles(a, position).contains(title) == listed;
            }
        };
    }
}
