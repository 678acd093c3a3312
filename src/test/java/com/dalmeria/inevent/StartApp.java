package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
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
 * -Dstart.commands, one a line: tap TEXT | tap @id, type @id TEXT, back, wait [ms], shot NAME.
 * Run it with the README's start command (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The request code each screen of the stack was started with (-1: not for a result). */
    private final List<Integer> requests = new ArrayList<>();
    private final File shots = new File(System.getProperty("start.shots", "target/shots"));
    /** How many toasts have been printed. */
    private int toasts;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Test
    public void run() throws Exception {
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
                    ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                } else if (words[0].equals("back")) {
                    top().onBackPressed();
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
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
            // As on Android, the screens already open end first.
            stack.get(stack.size() - 1).pause().stop();
            for (ActivityController<? extends Activity> open : stack) {
                open.destroy();
            }
            stack.clear();
            requests.clear();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (request >= 0) {
            // As Android does, a screen started for a result knows its caller (getCallingActivity).
            shadowOf(c.get()).setCallingActivity(top().getComponentName());
        }
        stack.add(c.setup());
        requests.add(request);
        settle(1500);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app's background work and the main looper run, following started and finished screens. */
    private void settle(int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (stack.isEmpty()) {
                return;
            }
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                open(next.intent, next.requestCode);
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                Activity done = stack.remove(stack.size() - 1).pause().stop().destroy().get();
                int request = requests.remove(requests.size() - 1);
                if (!stack.isEmpty()) {
                    if (request >= 0) {
                        shadowOf(top()).callOnActivityResult(request, shadowOf(done).getResultCode(),
                                shadowOf(done).getResultIntent());
                    }
                    stack.get(stack.size() - 1).restart().start().resume();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private View find(String what) {
        View root = root();
        if (what.startsWith("@")) {
            int id = top().getResources().getIdentifier(what.substring(1), "id", top().getPackageName());
            View view = root.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("no view " + what);
            }
            return view;
        }
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            if (view instanceof TextView && what.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
                return view;
            }
        }
        for (View view : views) {
            if (view instanceof TextView && String.valueOf(((TextView) view).getText()).toLowerCase().contains(what.toLowerCase())) {
                return view;
            }
        }
        throw new IllegalArgumentException("no text " + what);
    }

    private void tap(String what) {
        View view = find(what);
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
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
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
