/*
 * Robolectric tests that drive the materials screen and the sponsors screens end to end against
 * TestServer, checking results by reading the list adapters' rows. The class-level setup resets
 * the server's store once, and each test's setUp puts event 2001, Ana as signed-in user and a
 * company tool parsed from empty JSON into GlobalContents. It also empties the local tag, sponsor
 * and category tables. Most tests go through openMaterials, which opens MaterialsActivity and
 * waits until its refresh spinner stops, then read rows through names and texts, which inflate
 * every adapter row afresh. tearDown closes the activities opened through TestSupport.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.view.HeaderListView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.open;
import static com.dalmeria.inevent.TestSupport.shows;
import static com.dalmeria.inevent.TestSupport.text;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Materials and sponsors: MaterialsFragment in MaterialsActivity and
 * SponsorsFragment on EventActivity's SPONSOR tab, against the server stand-in. Seed event 2001 has
 * four materials (two of lecture 3003, tagged Engineering) and four sponsors in GOLD and SILVER.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialsSponsorsTest {

    /**
     * JSON for the Person set as the authenticated user before each test; the sign-in test clears
     * it to get the error state.
     */
    private static final String ANA = "{\"personID\":101,\"tokenID\":\"tok-ana\",\"name\":\"Ana Souza\"}";
    /**
     * Names of the four seed materials of event 2001, in the order the unfiltered adapter lists
     * them; the chip test uses indexOf on this list as an adapter position, so the order must
     * match the server's.
     */
    private static final List<String> SEED = Arrays.asList("Event guide", "Keynote slides", "Offline-first checklist", "Stage photo");

    private GlobalContents globalContents;
    private DatabaseHelper db;

    /**
     * Runs once for the whole class, so the store is reset before the first test only and not
     * between tests.
     */
    @BeforeClass
    public static void server() {
        // The upload test adds a material to the store; start from the seed.
        TestServer.fresh();
    }

    @Before
    public void setUp() throws Exception {
        globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        globalContents.setCurrentEvent(new Gson().fromJson("{\"eventID\":2001,\"name\":\"Dalmeria Summit\",\"filled\":true}", Event.class));
        globalContents.storeCurrentEventForSession();
        globalContents.setAuthenticatedUser(new Gson().fromJson(ANA, Person.class));
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), CompanyTool.fromJson("{}"));
        db = ContentHelper.getDbHelper(RuntimeEnvironment.getApplication());
        // Tags, sponsors and categories are wiped before every test: the sponsors test counts
        // sponsor rows exactly and adds its own Gold category, so rows left by an earlier test
        // would change that count and the headers.
        db.getTagDao().deleteBuilder().delete();
        db.getSponsorDao().deleteBuilder().delete();
        db.getCategoryDao().deleteBuilder().delete();
    }

    @After
    public void tearDown() {
        // Ends the screens this test opened so they do not keep running into the next test.
        closeAll();
    }

    @Test
    public void materialsOfTheEventThenOfOneLecture() throws Exception {
        // A null lectureID opens the materials of the whole event.
        ListView list = openMaterials(null);
        // containsAll rather than equality, so extra rows in the store do not fail the check.
        assertTrue(names(list).containsAll(SEED));

        // The quick action's lecture, as the schedule keeps it.
        db.getLectureDao().createOrUpdate(new Gson().fromJson("{\"activityID\":3003,\"eventID\":2001,\"name\":\"Building offline-first apps\"}", Lecture.class));
        // With lectureID 3003 only that lecture's two materials remain, in this order.
        assertEquals(Arrays.asList("Offline-first checklist", "Stage photo"), names(openMaterials(3003)));
    }

    @Test
    public void tagFilterNarrowsTheListAndChipsKeepTheirOwnColours() {
        ListView list = openMaterials(null);
        // The unfiltered row count, compared again after the filter is cleared to show that every
        // row comes back.
        int all = list.getAdapter().getCount();
        MaterialsAdapter adapter = (MaterialsAdapter) list.getAdapter();
        // Each chip is painted its tag's colour: Keynote's teal, Engineering's indigo.
        View keynote = adapter.getView(SEED.indexOf("Keynote slides"), null, list);
        View engineering = adapter.getView(SEED.indexOf("Stage photo"), null, list);
        // chip reads the fill colour of the row's first tag view; both values carry full alpha.
        assertEquals(0xFF009688, chip(keynote));
        assertEquals(0xFF3F51B5, chip(engineering));

        // Only activity tags are offered (Business is "both"); the first row clears the filter.
        List<String> offered = texts(pickTag(list, "Engineering").getAdapter(), android.R.id.text1);
        // Only the rows after the leading "All tags" are sorted, because the order the tags arrive
        // in is not asserted, while the clearing row must stay first.
        Collections.sort(offered.subList(1, offered.size()));
        assertEquals(Arrays.asList("All tags", "Engineering", "Keynote"), offered);
        // pickTag has already applied Engineering, so the materials list now holds only that tag's
        // two rows.
        assertEquals(Arrays.asList("Offline-first checklist", "Stage photo"), names(list));

        // Choosing the first row of the dialog removes the filter.
        pickTag(list, "All tags");
        assertEquals(all, list.getAdapter().getCount());
    }

    @Test
    public void openingAMaterialFiresItsViewIntent() {
        ListView list = openMaterials(null);
        // Row 0 is the event guide, which the final path check relies on.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.buttonDownload).performClick();
        // Takes the intent that the download button started from the shadow activity's queue.
        Intent view = shadowOf(activity(list)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent's data must be exactly the URL the row displays.
        assertEquals(((TextView) row.findViewById(R.id.materialUrl)).getText().toString(), view.getData().toString());
        assertTrue(view.getData().toString().endsWith("/files/1/event-guide.txt"));
    }

    @Test
    public void pickingAFileForRequest10UploadsItAsAMaterialOfTheLecture() throws Exception {
        // Lecture 3008 is stored locally before the screen opens, as the first test does for 3003.
        db.getLectureDao().createOrUpdate(new Gson().fromJson("{\"activityID\":3008,\"eventID\":2001,\"name\":\"Closing session\"}", Lecture.class));
        final ListView list = openMaterials(3008);
        // Lecture 3008 has no seed materials, so the list starts empty and the uploaded file will
        // be row 0.
        assertEquals(0, list.getAdapter().getCount());

        Activity a = activity(list);
        // performIdentifierAction returns true only if the upload item was handled.
        assertTrue(((MaterialsActivity) a).toolbar.getMenu().performIdentifierAction(R.id.item_upload, 0));
        // The pick-file request the upload action started; its intent is reused below to deliver
        // the result.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // The picker answers with a content:// document, as Android's does.
        Uri picked = Uri.parse("content://com.example.documents/document/notes.txt");
        // Robolectric's content resolver returns these bytes when the app opens the picked URI.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("my notes".getBytes(StandardCharsets.UTF_8)));
        // Delivers RESULT_OK with the picked URI to the activity, which is what sets off the
        // upload this test waits for.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Upload and reload are asynchronous, so the test polls until the file's name is listed.
        waitFor(new Condition() {
            public boolean holds() {
                return names(list).contains("notes.txt");
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        // The extension column shows the file's extension in upper case: notes.txt gives TXT.
        assertEquals("TXT", ((TextView) row.findViewById(R.id.materialExt)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.materialUrl)).getText().toString().endsWith("/notes.txt"));
    }

    @Test
    public void sponsorsTabListsThemUnderTheirCategoriesAndARefreshDropsTheRemovedOnes() throws Exception {
        // A sponsor kept from an earlier visit that the server no longer has.
        JsonObject gone = new JsonParser().parse("{\"sponsorID\":5999,\"eventID\":2001,\"companyName\":\"Gone Co\"}").getAsJsonObject();
        // Category 1, Gold, is stored first so that the stale sponsor can be filed under it.
        Category gold = new Category(1, "Gold");
        db.getCategoryDao().createOrUpdate(gold);
        // The sponsor is built from the JSON and saved with the Gold category, so until the
        // server's list replaces it, it would show under Gold.
        Sponsor stale = new Sponsor(gone);
        stale.setCategory(gold);
        stale.saveToBD(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        // The showPage extra makes EventActivity open on the sponsors tab.
        intent.putExtra("showPage", new Tab(Tab.Type.SPONSOR));
        final EventActivity a = open(EventActivity.class, intent);
        assertTrue(a.currentFragment instanceof SponsorsFragment);
        // The fragment's HeaderListView is found by its "listView" tag, and its inner ListView is
        // read.
        final ListView list = ((HeaderListView) a.currentFragment.getView().findViewWithTag("listView")).getListView();

        // Adapter rows in order: each category's header, then that category's sponsors; Gone Co is
        // absent once the server's list has replaced the stored one.
        final List<String> expected = Arrays.asList("Gold", "Acme Cloud", "Blue Bank", "Silver", "Cactus Labs", "Delta Print");
        waitFor(new Condition() {
            public boolean holds() {
                return expected.equals(texts(list.getAdapter(), android.R.id.text1));
            }
        });
        // Exactly four sponsors remain in the database, so the stale 5999 row was deleted, not
        // just left out of the list.
        assertEquals(4, db.getSponsorDao().countOf());

        // A failed load stops the spinner.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) a.currentFragment.getView().findViewById(R.id.pullToRefreshLayout);
        // The spinner is forced on so the error has something to stop.
        pull.setRefreshing(true);
        // The error is posted straight onto the default EventBus rather than being produced by a
        // failing server call.
        EventBus.getDefault().post(new SponsorService.SponsorErrorEvent());
        // Lets the posted event be handled before the spinner is checked.
        idle();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void withoutSignInBothScreensShowTheirErrorState() {
        // With no authenticated user, both screens' loads fail.
        globalContents.setAuthenticatedUser(null);
        final ListView list = openMaterials(null);
        waitFor(new Condition() {
            public boolean holds() {
                // MaterialsActivity shows the failure through its noNetwork view.
                return activity(list).findViewById(R.id.noNetwork).getVisibility() == View.VISIBLE;
            }
        });

        // SponsorsActivity shows the same failure as the network-error snackbar text.
        Activity a = open(SponsorsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SponsorsActivity.class));
        waitFor(shows(a, a.getString(R.string.snackbar_text_network_error)));
    }

    // ---- helpers ----

    /** MaterialsActivity (with lectureID when given), once its list has loaded. */
    private ListView openMaterials(Integer lectureID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialsActivity.class);
        if (lectureID != null) {
            intent.putExtra("lectureID", lectureID.intValue());
        }
        final Activity a = open(MaterialsActivity.class, intent);
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) a.findViewById(R.id.pullToRefreshLayout);
        // The list counts as loaded once the pull-to-refresh spinner stops; this also returns
        // after a failed load, which the sign-in test needs.
        waitFor(new Condition() {
            public boolean holds() {
                return !pull.isRefreshing();
            }
        });
        return (ListView) a.findViewById(R.id.listView);
    }

    /** Opens the tag filter, checks the row with this name and presses OK; returns the dialog's list. */
    private static ListView pickTag(ListView materials, String name) {
        // The filter item opens an AlertDialog; getLatestAlertDialog takes the one just shown.
        assertTrue(((MaterialsActivity) activity(materials)).toolbar.getMenu().performIdentifierAction(R.id.item_filter, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView tags = (ListView) dialog.findViewById(R.id.list);
        // The row is found by its text1 label, so name must match one row exactly.
        tags.setItemChecked(texts(tags.getAdapter(), android.R.id.text1).indexOf(name), true);
        // OK applies the checked tag; idle lets the materials list update before the caller reads
        // it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return tags;
    }

    private static int chip(View row) {
        // The default colour of the drawable's ColorStateList is the colour the chip was filled
        // with.
        return ((GradientDrawable) row.findViewById(R.id.tag1).getBackground()).getColor().getDefaultColor();
    }

    private static List<String> names(ListView list) {
        return texts(list.getAdapter(), R.id.materialName);
    }

    /**
     * Inflates each row with no convertView and no parent and reads the text of the view with the
     * given id; used for material rows, tag dialog rows and sponsor rows.
     */
    private static List<String> texts(ListAdapter adapter, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(text(adapter.getView(i, null, null).findViewById(id)));
        }
        return texts;
    }

    private static Activity activity(View view) {
        // A view made by an activity has that activity as its context, so the screen can be
        // reached from its list alone.
        return (Activity) view.getContext();
    }
}
