package com.dalmeria.inevent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host, as Android would. It starts the server stand-in on
 * loopback, points the server setting at it, launches the manifest's launcher activity, prints the
 * texts on the screen and writes a screenshot; then it runs the commands of the file named by
 * -Dstart.commands, one a line: tap TEXT | tap @id, type @id TEXT, pick FILE, back, wait [ms], shot NAME.
 * As the host it starts, pauses, stops, resumes and ends the screens, and answers a screen's request
 * to another app (camera, gallery, file picker, cropper) with pick FILE, or as cancelled with back; it
 * has a browser for web links. Back and the commands go to the top window that takes focus.
 * Run it with the README's start command (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
public class StartApp {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The request code each screen of the stack was started with (-1: not for a result). */
    private final List<Integer> requests = new ArrayList<>();
    private final File shots = new File(System.getProperty("start.shots", "target/shots"));
    /** The top screen's request to another app, until pick or back answers it. */
    private ShadowActivity.IntentForResult pending;
    private Toast toast;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Test
    public void run() throws Exception {
        // The host has a browser, so that web links resolve.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("host.browser", "host.browser.BrowserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch, -1);
        print();
        shot("start");
        String file = System.getProperty("start.commands");
        List<String> lines = file == null ? Collections.<String>emptyList()
                : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || stack.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 3);
            try {
                if (words[0].equals("tap")) {
                    tap(line.substring(4).trim());
                } else if (words[0].equals("type")) {
                    find(words[1], EditText.class).setText(words.length > 2 ? words[2] : "");
                } else if (words[0].equals("pick")) {
                    pick(new File(line.substring(5).trim()));
                } else if (words[0].equals("back") && pending != null) {
                    answer(Activity.RESULT_CANCELED, null);
                } else if (words[0].equals("back")) {
                    back();
                } else if (words[0].equals("wait")) {
                    settle(words.length > 1 ? Integer.parseInt(words[1]) : 1000);
                } else if (words[0].equals("shot")) {
                    shot(words[1]);
                    continue;
                }
            } catch (IllegalArgumentException e) {
                System.out.println("! " + e.getMessage() + " on the screen");
                continue;
            }
            settle(600);
            print();
        }
    }

    private void open(Intent intent, int request) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A singleTop screen started, not for a result, while it is on top is handed the intent instead.
        if (below != null && request < 0 && below.get().getClass() == cls && RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            below.newIntent(intent);
            return;
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
        // A new task that clears the old one: the screens there end once this one shows.
        for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && i < stack.size(); i++) {
            stack.get(i).get().finish();
        }
        if (below != null) {
            if (request >= 0) {
                shadowOf(next.get()).setCallingActivity(below.get().getComponentName());
            }
            below.pause();
        }
        stack.add(next);
        requests.add(request);
        // A screen that finishes in onCreate is neither started nor resumed, and the one below is not stopped.
        if (next.create().get().isFinishing()) {
            close(stack.size() - 1, false);
            return;
        }
        next.start().postCreate(null).resume().visible();
        if (below != null) {
            below.stop();
        }
        settle(1500);
    }

    /** Ends the screen at i; the top one hands its result to the screen below, which comes back. */
    private void close(int i, boolean started) {
        boolean top = i == stack.size() - 1;
        ActivityController<? extends Activity> done = stack.remove(i);
        int request = requests.remove(i);
        if (top && started) {
            done.pause().stop();
        }
        done.destroy();
        if (top && i > 0) {
            back(stack.get(i - 1), started, request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
        }
    }

    /** Brings a screen back to the top: restarted when it was stopped, given its result, resumed. */
    private static void back(ActivityController<? extends Activity> c, boolean stopped, int request, int code, Intent data) {
        if (stopped) {
            c.restart();
        }
        if (request >= 0) {
            shadowOf(c.get()).callOnActivityResult(request, code, data);
        }
        c.resume();
    }

    /** Answers the pending request as the other app would, the top screen coming back from it. */
    private void answer(int code, Intent data) {
        int request = pending.requestCode;
        pending = null;
        back(stack.get(stack.size() - 1), true, request, code, data);
    }

    /** The other app's part: the file is written to the request's EXTRA_OUTPUT, else returned as the data. */
    private void pick(File file) throws Exception {
        if (pending == null) {
            throw new IllegalArgumentException("no request to another app");
        }
        Intent ask = pending.intent;
        if (Intent.ACTION_CHOOSER.equals(ask.getAction())) {
            ask = ask.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        Uri output = ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
            return;
        }
        try (OutputStream out = top().getContentResolver().openOutputStream(output)) {
            Files.copy(file.toPath(), out);
        }
        answer(Activity.RESULT_OK, null);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Lets the app's background work and the main looper run, following started and finished screens:
     * the looper's clock moves on by millis, 50 ms a pass, and it goes on while a screen that the app
     * started waits to be shown.
     */
    private void settle(int millis) throws Exception {
        int pass = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            ShadowActivity.IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                open(next.intent, next.requestCode);
            } else if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                // The user allows what the app asks for.
                String[] names = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                top().onRequestPermissionsResult(next.requestCode, names, new int[names.length]);
                System.out.println("== allowed " + String.join(", ", names));
            } else if (next != null) {
                System.out.println("== asks another app: " + next.intent.getAction()
                        + (next.intent.getData() != null ? " " + next.intent.getDataString() : "") + (next.requestCode >= 0 ? " (pick FILE, or back)" : ""));
                if (next.requestCode >= 0 && !stack.isEmpty()) {
                    // The other app's screen covers the asking one until it answers.
                    pending = next;
                    stack.get(stack.size() - 1).pause().stop();
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i, true);
                }
            }
        } while (++pass * 50 < millis || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult() != null);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(top().getWindowManager())).getViews();
    }

    /** The top window that takes focus: a dialog, a focusable popup or the top screen. Taps, typing and Back go there. */
    private View root() {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if ((((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return windows.get(i);
            }
        }
        return top().getWindow().getDecorView();
    }

    /** Back, as a key to the top window: a dialog or popup there handles it (cancelled if cancelable), else the top screen. */
    private void back() {
        View window = root();
        if (window == top().getWindow().getDecorView()) {
            top().onBackPressed();
            return;
        }
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    private <T extends View> T find(String what, Class<T> kind) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        int id = what.startsWith("@") ? top().getResources().getIdentifier(what.substring(1), "id", top().getPackageName()) : 0;
        for (int pass = 0; pass < 2; pass++) {
            for (View view : views) {
                if (kind.isInstance(view) && (id != 0 ? view.getId() == id
                        : view instanceof TextView && matches(((TextView) view).getText(), what, pass == 0))) {
                    return kind.cast(view);
                }
            }
        }
        throw new IllegalArgumentException(id != 0 ? "no view " + what : "no text " + what);
    }

    /** The text is what (exact), or holds it; letter case aside. */
    private static boolean matches(CharSequence text, String what, boolean exact) {
        String s = String.valueOf(text).trim().toLowerCase();
        return exact ? s.equals(what.toLowerCase()) : s.contains(what.toLowerCase());
    }

    /** Taps the item titled what of the top screen's options menu (toolbar and overflow); false when none. */
    private boolean tapMenuItem(String what) {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (int pass = 0; pass < 2; pass++) {
            for (View view : views) {
                Menu menu = view instanceof Toolbar ? ((Toolbar) view).getMenu() : null;
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible() && matches(item.getTitle(), what, pass == 0)) {
                        return menu.performIdentifierAction(item.getItemId(), 0);
                    }
                }
            }
        }
        return false;
    }

    private void tap(String what) {
        View view;
        try {
            view = find(what, View.class);
        } catch (IllegalArgumentException e) {
            if (tapMenuItem(what)) {
                return;
            }
            throw e;
        }
        // A finger: a touch at the view's centre; when the touch is not taken, a click as the view's row or button would get.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0))) {
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== the app has finished");
            return;
        }
        List<View> views = new ArrayList<>();
        collect(root(), views);
        // The windows that take no focus above it, such as an error popup, show with it.
        List<View> windows = windows();
        for (int i = windows.indexOf(root()) + 1; i > 0 && i < windows.size(); i++) {
            collect(windows.get(i), views);
        }
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
            }
        }
        System.out.print(out);
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void shot(String name) throws Exception {
        View root = root();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shots.mkdirs();
        File file = new File(shots, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot " + file.getAbsolutePath());
    }
}
