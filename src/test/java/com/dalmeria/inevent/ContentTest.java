/*
 * Exercises the content layer under Robolectric against the app's own database and the shared
 * GlobalContents singleton. It covers UpdateManager's per-event update windows, Tab and
 * CompanyTool tab resolution, a Lecture saved with its tags and speakers and read back, and which
 * GlobalContents values outlive a rebuilt singleton. The event and person helpers build models
 * from minimal JSON with Gson, so only the fields named in the JSON are set from it. restart nulls
 * the private static instance by reflection, so the next getGlobalContents call builds a new one.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.view.View;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The content rules: update windows, tabs, stored lectures and the signed-in user, through the real database. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Read once when the test object is built, so it is whichever singleton exists then; restart()
     * replaces the singleton without updating this field, which is why the restart test works on
     * locals instead.
     */
    private final GlobalContents gc = GlobalContents.getGlobalContents(ctx);

    /**
     * The id is concatenated unquoted, so Gson reads it as a number; eventID is the only field
     * this JSON gives.
     */
    private static Event event(int id) {
        return new Gson().fromJson("{\"eventID\":" + id + "}", Event.class);
    }

    /**
     * Takes the whole JSON, so each test chooses which fields (tokenID, name, sponsor, staff) are
     * set.
     */
    private static Person person(String json) {
        return new Gson().fromJson(json, Person.class);
    }

    /**
     * The nanoTime suffix gives a model name with no stored window, so the first check for event
     * 2001 is true and later default checks are false. The three-argument form with 1 answers true
     * right after a false. Switching to 2002 answers true, so windows are kept per event. reset
     * while 2001 is current makes 2001 true again, but 2002, recorded earlier in this test, still
     * answers false.
     */
    @Test
    public void updateWindowIsKeptPerEventAndResetClearsOnlyTheCurrentEvents() throws Exception {
        String model = "content" + System.nanoTime();
        gc.setCurrentEvent(event(2001));
        assertTrue(UpdateManager.shouldUpdate(model, ctx));
        Thread.sleep(5);
        assertFalse(UpdateManager.shouldUpdate(model, ctx));
        assertTrue(UpdateManager.shouldUpdate(model, ctx, 1));
        Thread.sleep(5);
        assertFalse(UpdateManager.shouldUpdate(model, ctx));

        gc.setCurrentEvent(event(2002));
        assertTrue(UpdateManager.shouldUpdate(model, ctx));
        gc.setCurrentEvent(event(2001));
        UpdateManager.reset(ctx);
        assertTrue(UpdateManager.shouldUpdate(model, ctx));
        gc.setCurrentEvent(event(2002));
        Thread.sleep(5);
        assertFalse(UpdateManager.shouldUpdate(model, ctx));
    }

    /**
     * An unknown type string gives View.NO_ID and the generic ic_menu_view icon, and NO_ID maps
     * back to no type; prequalify round-trips from type to id and back to type.
     */
    @Test
    public void tabLookupsForFixedCustomAndUnknownTabs() {
        assertEquals(R.id.tab_schedule, Tab.Type.findIdByTypeTab("schedule"));
        assertEquals(android.R.drawable.ic_menu_my_calendar, Tab.Type.findIconByTypeTab("schedule"));
        assertEquals(Tab.Type.PREQUALIFY, Tab.Type.findTypeByTabId(Tab.Type.findIdByTypeTab("prequalify")));
        assertEquals(View.NO_ID, Tab.Type.findIdByTypeTab("nope"));
        assertEquals(android.R.drawable.ic_menu_view, Tab.Type.findIconByTypeTab("nope"));
        assertNull(Tab.Type.findTypeByTabId(View.NO_ID));

        // The tool lists only a speaker tab. The menu id still resolves to a MORE tab, the speaker
        // id resolves to the configured tab with its text, and the unlisted feed id gives null.
        CompanyTool tool = CompanyTool.fromJson("{\"bottomBarTabs\":[{\"ref\":\"speaker\",\"en\":\"Talks\"}]}");
        assertEquals(Tab.Type.MORE, Tab.getTabForTabId(tool, R.id.tab_menu).type);
        assertEquals("Talks", Tab.getTabForTabId(tool, Tab.Type.SPEAKER.getTabId()).en);
        assertNull(Tab.getTabForTabId(tool, R.id.tab_feed));
    }

    /**
     * A bogus ref is dropped and the feed tab stays in the bottom bar even with "feed":false,
     * giving [NETWORKING, FEED]. The first bottom tab is the first tab. tabTexts overrides
     * schedule, and a key it lacks falls back to the caller's default. Menu tabs depend on the
     * person: null gets only the link, a sponsor also gets datacollector, and staff also gets
     * checkin. A tool with no bottom tabs and feed off starts on EVENT.
     */
    @Test
    public void companyToolTabsFromItsJsonAndTheDefaultsWithoutOne() {
        CompanyTool tool = CompanyTool.fromJson("{\"feed\":false,\"tabTexts\":{\"schedule\":\"Agenda\"},"
                + "\"bottomBarTabs\":[{\"ref\":\"bogus\"},{\"ref\":\"networking\",\"en\":\"People\"},{\"ref\":\"feed\"}],"
                + "\"menuTabs\":[{\"ref\":\"link\",\"en\":\"Site\",\"link\":\"https://www.example.com/\"},"
                + "{\"ref\":\"datacollector\"},{\"ref\":\"checkin\"}]}");
        assertEquals(Arrays.asList(Tab.Type.NETWORKING, Tab.Type.FEED), types(tool.getBottomBarTabs(null, ctx)));
        assertEquals("People", tool.getFirstTab().en);
        assertEquals("Agenda", tool.getTabText("schedule", "Schedule"));
        assertEquals("Feed", tool.getTabText("feed", "Feed"));
        assertEquals(Arrays.asList(Tab.Type.LINK), types(tool.getMenuTabs(null, ctx)));
        assertEquals(Arrays.asList(Tab.Type.LINK, Tab.Type.DATACOLLECTOR),
                types(tool.getMenuTabs(person("{\"personID\":113,\"sponsor\":true}"), ctx)));
        assertEquals(Arrays.asList(Tab.Type.LINK, Tab.Type.DATACOLLECTOR, Tab.Type.CHECKIN),
                types(tool.getMenuTabs(person("{\"personID\":110,\"staff\":true}"), ctx)));
        assertEquals(Tab.Type.EVENT, CompanyTool.fromJson("{\"feed\":false}").getFirstTab().type);

        // With the stored tool cleared, getCompanyTool still returns an object: it starts on FEED,
        // lists no tabs and falls back to default tab texts.
        GlobalContents.setCompanyTool(ctx, null);
        CompanyTool none = GlobalContents.getCompanyTool(ctx);
        assertEquals(Tab.Type.FEED, none.getFirstTab().type);
        assertTrue(none.getBottomBarTabs(null, ctx).isEmpty() && none.getMenuTabs(null, ctx).isEmpty());
        assertEquals("Schedule", none.getTabText("schedule", "Schedule"));
    }

    @Test
    public void aLectureSavedIsReadBackWithItsTagsAndSpeakersAndItsTagsJoinTheEventsTags() throws Exception {
        // dateBegin is in milliseconds, and getDate below gives 1700000000 for 1700000000000, so
        // the date is read back in seconds. The tag JSON has no eventID.
        String json = "{\"activityID\":93001,\"eventID\":2091,\"name\":\"Saved talk\",\"dateBegin\":1700000000000,"
                + "\"tags\":[{\"tagID\":9311,\"name\":\"Design\",\"color\":\"#E91E63\",\"type\":\"activity\"}],"
                + "\"speakers\":[{\"name\":\"Eva Martins\"},{\"name\":\"Diego Rocha\"}]}";
        new Gson().fromJson(json, Lecture.class).saveToBD(ctx);

        // Read by primary key straight from the DAO, so the assertions check what saveToBD stored,
        // not the in-memory object.
        Lecture read = ContentHelper.getDbHelper(ctx).getLectureDao().queryForId(93001);
        assertEquals("Saved talk", read.getName());
        assertEquals(1700000000L, read.getDate());
        Tag tag = read.getTags().get(0);
        // The tag's eventID is 2091, taken from the lecture because the tag JSON has none.
        assertEquals(Arrays.asList("Design", "#E91E63", "2091"), Arrays.asList(tag.getName(), tag.getColor(), "" + tag.getEventID()));
        assertTrue(tag.isForActivity());
        List<String> speakers = new ArrayList<>();
        for (Speaker s : read.getSpeakers()) {
            speakers.add(s.getName());
        }
        // Speakers come back in the order the JSON listed them.
        assertEquals(Arrays.asList("Eva Martins", "Diego Rocha"), speakers);
        // The lecture's tag is also found among the tags of its event, 2091.
        List<Tag> eventTags = Lecture.getTags(event(2091), ctx);
        assertEquals(1, eventTags.size());
        assertEquals("Design", eventTags.get(0).getName());
    }

    /**
     * A current event set after destroyCurrentEventForSession and never stored is gone after
     * restart, while the signed-in person is kept. Storing the event brings 2001 back after the
     * next restart, and setting the user to null is kept too, so the restarted user is null.
     */
    @Test
    public void theSignedInUserAndAStoredEventSurviveARestartAnUnstoredEventDoesNot() throws Exception {
        // (the one instance may hold an earlier test's application: this test's is taken first)
        GlobalContents gc = restart();
        gc.setAuthenticatedUser(person("{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}"));
        gc.setCurrentEvent(event(2001));
        gc.destroyCurrentEventForSession();
        gc.setCurrentEvent(event(2001));
        GlobalContents restarted = restart();
        assertEquals("tok-ana", restarted.getAuthenticatedUser().getTokenID());
        assertEquals("Ana Souza", restarted.getAuthenticatedUser().getName());
        assertNull(restarted.getCurrentEvent());

        restarted.setCurrentEvent(event(2001));
        restarted.storeCurrentEventForSession();
        restarted.setAuthenticatedUser(null);
        restarted = restart();
        assertEquals(2001, restarted.getCurrentEvent().getEventID());
        assertNull(restarted.getAuthenticatedUser());
    }

    /** A new GlobalContents, as after the app's process is started again. */
    private GlobalContents restart() throws Exception {
        // The private static field the singleton lives in; setting it to null makes
        // getGlobalContents build a new instance from what was persisted.
        Field instance = GlobalContents.class.getDeclaredField("globalContents");
        instance.setAccessible(true);
        instance.set(null, null);
        return GlobalContents.getGlobalContents(ctx);
    }

    /**
     * Keeps list order, so assertions on the result also check the order of the tabs.
     */
    private static List<Tab.Type> types(List<Tab> tabs) {
        List<Tab.Type> types = new ArrayList<>();
        for (Tab tab : tabs) {
            types.add(tab.type);
        }
        return types;
    }
}
