/*
 * Tests the feed screens and FileService under Robolectric against TestServer. Before every test,
 * setUp grants storage, camera and audio permissions, installs a default CompanyTool and signs in
 * person 101 in event 2001. Screens are opened through the local open, which for comment screens
 * also waits for the list adapter, and are driven by clicks, synthetic touches from tap, and the
 * started activities and results Robolectric records. Text checks go through shows, which also
 * builds every row of each list's adapter, so rows off screen count. FileService results come back
 * over EventBus into FileEvents, and waitForEvent takes them in arrival order.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmeria.inevent.TestSupport.Condition;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FileService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.dalmeria.inevent.TestSupport.closeAll;
import static com.dalmeria.inevent.TestSupport.finishing;
import static com.dalmeria.inevent.TestSupport.idle;
import static com.dalmeria.inevent.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed and files and photos: FeedActivity with FeedFragment,
 * FeedCommentActivity, FeedNewActivity with FeedNewFragment, and FileService, against the server
 * stand-in, signed in as Ana (person 101) in event 2001.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** What FileService posts, as a subscriber of the bus sees it. */
    public static class FileEvents {
        /**
         * Synchronized because subscribers add to it while waitForEvent reads and removes on the
         * test thread, and delivery may come from another thread.
         */
        public final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

        /**
         * Each handler only records the event, so one list holds successes and errors in the order
         * they arrived.
         */
        @Subscribe
        public void on(FileService.FileUploadedEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(FileService.FileUploadErrorEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(FileService.FileDownloadedEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(FileService.FileDownloadErrorEvent e) {
            seen.add(e);
        }
    }

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        // Granted before every test so the camera, gallery and file paths of the compose screen
        // are not held up by permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A default tool clears flags such as anonymous that an earlier test may have set.
        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), new CompanyTool());
        GlobalContents globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        Person ana = new Person();
        ana.setPersonID(101);
        ana.setTokenID("tok-ana");
        globalContents.setAuthenticatedUser(ana);
        Event event = new Event();
        event.setEventID(2001);
        globalContents.setCurrentEvent(event);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Clicking post 7001 starts FeedCommentActivity with the post's feedID as an extra; opening
     * that exact intent shows the post's title and both of its comments.
     */
    @Test
    public void aPostIsListedAndOpensWithItsComments() {
        FeedActivity feed = openFeed();
        ListView list = feed.findViewById(R.id.listView);
        int position = positionOf(list.getAdapter(), 7001);
        assertTrue(position >= 0);

        list.performItemClick(null, position, position);
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals(FeedCommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7001, next.getIntExtra("feedID", -1));

        FeedCommentActivity comments = open(FeedCommentActivity.class, next);
        assertEquals("Welcome!", ((TextView) comments.findViewById(R.id.title)).getText().toString());
        assertTrue(shows(comments, "Thanks, see you there!"));
        assertTrue(shows(comments, "Excited to be here."));
    }

    @Test
    public void aCommentIsAddedAndListedAndAShortOneIsRefused() {
        openFeed();
        FeedCommentActivity a = openComments(7002);
        // the comment rows also have a commentText: the input is the screen's one EditText
        EditText input = (EditText) firstOf(a.getWindow().getDecorView(), EditText.class);
        final ListView list = a.findViewById(R.id.listComments);
        final int before = list.getAdapter().getCount();

        // A two-character comment is refused with errTextTooShort set on the input and nothing
        // sent.
        input.setText("ok");
        tap(a.findViewById(R.id.sendComment));
        assertEquals(a.getString(R.string.errTextTooShort), String.valueOf(input.getError()));

        String text = "Great talk " + System.nanoTime();
        input.setText(text);
        tap(a.findViewById(R.id.sendComment));
        // The count rising by one means the sent comment was added to the list, after which the
        // input is cleared.
        waitFor(new Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == before + 1;
            }
        });
        assertEquals("", input.getText().toString());

        // listed by the server on the next load
        FeedCommentActivity again = openComments(7002);
        assertTrue(shows(again, text));
        assertEquals(before + 1, ((ListView) again.findViewById(R.id.listComments)).getAdapter().getCount());
    }

    @Test
    public void aCommentIsReported() {
        openFeed();
        FeedCommentActivity a = openComments(7004);
        ListView list = a.findViewById(R.id.listComments);
        // Builds the first comment row from the adapter to reach its options button.
        View row = list.getAdapter().getView(0, null, list);
        tap(row.findViewById(R.id.options));
        idle();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) firstOf(popup.getContentView(), ListView.class);
        // The first item of the options popup is the report action, confirmed by waiting for the
        // report alert text.
        menu.performItemClick(null, 0, 0);
        waitFor(showsText(a, a.getString(R.string.alert_msg_report)));
    }

    @Test
    public void aNewPostWithTextAndOneWithAPictureAppearInTheList() throws Exception {
        FeedActivity feed = openFeed();
        post(feed, newPost(feed), "Coffee at the lobby " + System.nanoTime());

        // with a picture: taken with the camera (request 9), then cropped (request 10)
        FeedNewActivity compose = newPost(feed);
        compose.findViewById(R.id.buttonPhoto).performClick();
        // The photo button starts a chooser for result. A camera result carries no data, so it is
        // answered with null, after which a crop is started whose EXTRA_OUTPUT file receives the
        // bytes.
        ShadowActivity.IntentForResult chooser = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(compose).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), "a cropped picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(compose).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.feedPicture).getVisibility());

        Feed withPicture = post(feed, compose, "The stage " + System.nanoTime());
        // The stored post's picture URL points at the local server, so the picture was uploaded
        // there.
        assertTrue(withPicture.getPicture().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void eachPickedPictureIsTheOneCropped() throws Exception {
        // FileProvider keeps the folders of the test that used it first; this test's are others
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        try {
            FeedNewActivity compose = newPost(openFeed());
            for (String name : new String[] {"first.png", "second.png"}) {
                compose.findViewById(R.id.buttonPhoto).performClick();
                ShadowActivity.IntentForResult chooser = shadowOf(compose).getNextStartedActivityForResult();
                Uri picked = Uri.fromFile(new File(compose.getCacheDir(), name));
                // Each picked file is answered as the chooser's data, and the crop started next
                // must carry that same URI, not the one from an earlier pick.
                shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
                assertEquals(picked, shadowOf(compose).getNextStartedActivityForResult().intent.getData());
            }
        } finally {
            ((Map<?, ?>) roots.get(null)).clear();
        }
    }

    /** The pictures folder is a file, as when storage is not available: no file for the crop. */
    @Test
    public void aPickedPictureWithNoFileForItsCropStartsNoCrop() throws Exception {
        FeedNewActivity compose = newPost(openFeed());
        File pictures = compose.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Deleting the folder and creating a plain file in its place leaves no folder in which a
        // crop output file can be made.
        pictures.delete();
        assertTrue(pictures.createNewFile());
        compose.findViewById(R.id.buttonPhoto).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(compose).getNextStartedActivityForResult();
        // Drops the chooser from the recorded starts, so a null below means nothing at all was
        // started after the pick.
        shadowOf(compose).clearNextStartedActivities();
        Uri picked = Uri.fromFile(new File(compose.getCacheDir(), "picked.jpg"));
        shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(shadowOf(compose).getNextStartedActivityForResult());
    }

    @Test
    public void aNewPostWithAVideoFromTheGallery() throws Exception {
        FeedActivity feed = openFeed();
        FeedNewActivity compose = newPost(feed);
        // its title shows in its own text views only
        assertEquals("", compose.getSupportActionBar().getTitle().toString());
        compose.findViewById(R.id.buttonVideo).performClick();
        // The video button asks with a dialog; its negative button leads to the gallery pick
        // answered below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        File video = new File(compose.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), "a video".getBytes(StandardCharsets.UTF_8));
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        // Posted with empty text: the video URL comes from the server and the picture stays an
        // empty string.
        Feed withVideo = post(feed, compose, "");
        assertTrue(withVideo.getVideo().startsWith("http://127.0.0.1:"));
        assertEquals("", withVideo.getPicture());
    }

    /**
     * Tapping the author name of post 7001 starts PersonActivity for person 110. In the photos
     * grid the cover opens full screen with its URL. With an anonymous company tool, the same tap
     * starts nothing.
     */
    @Test
    public void anAuthorAndAPictureOpenUnlessTheCompanyIsAnonymous() {
        openFeed();
        FeedCommentActivity a = openComments(7001);
        tap(a.findViewById(R.id.name));
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(110, person.getIntExtra("personID", -1));
        waitFor(showsText(open(PersonActivity.class, person), "Sofia Staff"));

        PhotoActivity photos = open(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class));
        final GridView grid = photos.findViewById(R.id.gridview);
        int cover = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Keeps the last index whose item ends with /cover.png; it stays -1 when there is
            // none.
            cover = String.valueOf(grid.getAdapter().getItem(i)).endsWith("/cover.png") ? i : cover;
        }
        grid.performItemClick(null, cover, cover);
        Intent full = shadowOf(photos).getNextStartedActivity();
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("photoUrl").endsWith("/cover.png"));

        GlobalContents.setCompanyTool(RuntimeEnvironment.getApplication(), CompanyTool.fromJson("{\"anonymous\":true}"));
        FeedCommentActivity anonymous = openComments(7001);
        tap(anonymous.findViewById(R.id.name));
        assertNull(shadowOf(anonymous).getNextStartedActivity());
    }

    @Test
    public void aFileUploadsAndDownloadsAndFailuresGiveErrorEvents() throws Exception {
        FeedActivity activity = openFeed();
        FileEvents events = new FileEvents();
        EventBus.getDefault().register(events);
        try {
            File file = new File(activity.getCacheDir(), "agenda.txt");
            Files.write(file.toPath(), "the agenda".getBytes(StandardCharsets.UTF_8));
            // The upload's extra, "mine", comes back on FileUploadedEvent, and the uploaded file's
            // URL comes from the server's response.
            EventBus.getDefault().post(new FileService.UploadFileEvent("tok-ana", file, "mine", activity));
            FileService.FileUploadedEvent uploaded = (FileService.FileUploadedEvent) waitForEvent(events);
            assertEquals("mine", uploaded.extra);
            String url = uploaded.response.self.get("url").getAsString();

            // Downloads to a relative path with a nanoTime segment, so an earlier run's file
            // cannot already be there.
            EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent(url, "InEventTest/" + System.nanoTime() + "/agenda.txt", activity));
            FileService.FileDownloadedEvent downloaded = (FileService.FileDownloadedEvent) waitForEvent(events);
            assertEquals("the agenda", new String(Files.readAllBytes(new File(downloaded.absPath).toPath()), StandardCharsets.UTF_8));

            // a refused upload (unknown token) and a missing file
            EventBus.getDefault().post(new FileService.UploadFileEvent("tok-nobody", file, activity));
            assertTrue(waitForEvent(events) instanceof FileService.FileUploadErrorEvent);
            // Changing the URL's path points at a file the server does not have, which gives a
            // download error.
            EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent(url.replace("/agenda.txt", "0/x.txt"), "InEventTest/x.txt", activity));
            assertTrue(waitForEvent(events) instanceof FileService.FileDownloadErrorEvent);
        } finally {
            // Unregistered in finally, so this subscriber does not collect events in later tests.
            EventBus.getDefault().unregister(events);
        }
    }

    // ---- helpers ----

    /** FeedActivity, with the event's posts loaded from the server. */
    private FeedActivity openFeed() {
        // Waits for post 7004 in the list as the sign that the event's posts have loaded.
        final FeedActivity feed = open(FeedActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class));
        waitFor(new Condition() {
            public boolean holds() {
                ListView list = feed.findViewById(R.id.listView);
                return list != null && positionOf(list.getAdapter(), 7004) >= 0;
            }
        });
        return feed;
    }

    /** Types the text, posts, and waits for the post in the feed's list; the stored post. */
    private Feed post(FeedActivity feed, FeedNewActivity compose, final String text) throws Exception {
        ((EditText) compose.findViewById(R.id.feedText)).setText(text);
        // Posting finishes the compose screen; the feed is then paused and resumed so it shows the
        // new post.
        compose.findViewById(R.id.buttonPost).performClick();
        waitFor(finishing(compose));
        resume(feed);
        // The post with the highest feedId in event 2001 is taken as the one just created, and its
        // text must match what was typed.
        final Feed created = ContentHelper.getDbHelper(feed).getFeedDao().queryBuilder()
                .orderBy("feedId", false).where().eq("eventID", 2001).queryForFirst();
        assertEquals(text, created.getText());
        final ListView list = feed.findViewById(R.id.listView);
        waitFor(new Condition() {
            public boolean holds() {
                return positionOf(list.getAdapter(), created.getFeedID()) >= 0;
            }
        });
        return created;
    }

    private FeedCommentActivity openComments(int feedID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedCommentActivity.class);
        intent.putExtra("feedID", feedID);
        return open(FeedCommentActivity.class, intent);
    }

    /** The fab of the feed opens FeedNewActivity. */
    private FeedNewActivity newPost(FeedActivity feed) {
        // The fab field of the activity is clicked directly.
        feed.fab.performClick();
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals(FeedNewActivity.class.getName(), next.getComponent().getClassName());
        return open(FeedNewActivity.class, next);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = TestSupport.open(cls, intent);
        final ListView comments = a.findViewById(R.id.listComments);
        // Only comment screens have this list: the wait ends once its adapter is set, then idle
        // runs what the load posted. Other screens come back unchanged.
        if (comments != null) {
            waitFor(new Condition() {
                public boolean holds() {
                    return comments.getAdapter() != null;
                }
            });
            idle();
        }
        return a;
    }

    /**
     * Finds the controller that opened this activity in TestSupport's list and runs it through
     * pause and resume.
     */
    private void resume(Activity a) {
        for (ActivityController<? extends Activity> c : TestSupport.controllers) {
            if (c.get() == a) {
                c.pause().resume();
            }
        }
    }

    private static int positionOf(ListAdapter adapter, int feedID) {
        // A null adapter is treated as empty, giving -1. Every item is cast to Feed, so this works
        // only on feed lists.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((Feed) adapter.getItem(i)).getFeedID() == feedID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A finger down and lifted on the view, through its window when it is shown there (a view
     * gets the ACTION_UP its touch listener waits for only when it took the ACTION_DOWN).
     */
    private static void tap(View view) {
        // When attached, the touch goes to the root view at the view's centre in window
        // coordinates. A view at 40,100 that is 80 by 20 is touched at 80,110. A detached view
        // gets the events itself at 1,1.
        View target = view.isAttachedToWindow() ? view.getRootView() : view;
        // Asks the parents to scroll the view into sight before its location is read.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = view.isAttachedToWindow() ? at[0] + view.getWidth() / 2f : 1;
        float y = view.isAttachedToWindow() ? at[1] + view.getHeight() / 2f : 1;
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Condition showsText(final Activity a, final String text) {
        return new Condition() {
            public boolean holds() {
                return shows(a, text);
            }
        };
    }

    /** A TextView with this text in the screen, or a row of its list that would show it. */
    private static boolean shows(Activity a, String text) {
        List<View> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), views);
        // Iterates over a copy because collect appends list rows to views; adding to the list
        // being iterated would throw ConcurrentModificationException.
        for (View v : new ArrayList<>(views)) {
            if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    collect(list.getAdapter().getView(i, null, list), views);
                }
            }
        }
        for (View v : views) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        // A ListView's own children are not walked; shows adds list rows by building them from the
        // adapter instead.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Walks the tree depth-first, parents before children, and returns the first view of the type,
     * or null when there is none.
     */
    private static View firstOf(View view, Class<?> type) {
        List<View> views = new ArrayList<>();
        collect(view, views);
        for (View v : views) {
            if (type.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    private static Object waitForEvent(final FileEvents events) {
        waitFor(new Condition() {
            public boolean holds() {
                return !events.seen.isEmpty();
            }
        });
        // Removes the oldest event, so each call waits for and returns the next one in arrival
        // order.
        return events.seen.remove(0);
    }
}
