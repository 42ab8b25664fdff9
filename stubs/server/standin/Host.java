/*
 * Stand-in for Android, the host of the app, under Robolectric: it opens the app as Android does
 * (the Application and the launcher activity that the manifest names, with the permissions a user
 * grants) and then starts each activity that the app asks for, while the clock runs.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each started activity (same index as stack): its caller and request code, or -1. */
    private final List<Object[]> callers = new ArrayList<>();
    /** The intents for other apps (browser, camera, gallery, installer...), last one last. */
    public final List<Intent> external = new ArrayList<>();
    /** The last activity started: its shadow reads the host's log of started activities. */
    private Activity any;

    /**
     * A new host is a new process of the app: the screens of an earlier one, which the test JVM
     * keeps, are no longer on its event bus.
     */
    public Host() {
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a test does while the server holds its answers. */
    public interface Steps {
        void run() throws Exception;
    }

    /**
     * Does steps while server holds its answers (it answers in a synchronized method), then lets
     * it answer and 2 s pass. Returns what other threads threw uncaught meanwhile: on Android,
     * each would have crashed the app.
     */
    public List<Throwable> crashesOnceAnswered(StandInServer server, Steps steps) throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            synchronized (server) {
                steps.run();
            }
            run(2000);
            return new ArrayList<>(crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** Grants what the manifest asks for and starts the launcher activity. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher, -1);
    }

    /**
     * Starts the activity of intent as the host does, and shows it; requestCode is that of
     * startActivityForResult, or -1. A singleTask or singleTop activity already running, or one
     * under FLAG_ACTIVITY_CLEAR_TOP, gets the intent in onNewIntent instead.
     */
    public Activity start(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean reuse = type.isInstance(stack.get(i).get()) && (clearTop
                    || (i == stack.size() - 1 && mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP));
            if (reuse) {
                while (stack.size() > i + 1) {
                    stack.get(stack.size() - 1).get().finish();
                    close(stack.size() - 1);
                }
                stack.get(i).newIntent(intent).resume();
                return top();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Activity caller = stack.isEmpty() ? null : top();
        if (caller != null) {
            stack.get(stack.size() - 1).pause();
        }
        if (Boolean.getBoolean("host.trace")) {
            System.err.println("host: start " + intent);
        }
        stack.add(controller);
        callers.add(new Object[]{caller, requestCode});
        any = controller.get();
        controller.setup();
        return controller.get();
    }

    /** Closes the finished activity at index i and hands its result to its caller. */
    private void close(int i) {
        Activity done = stack.get(i).get();
        Object[] call = callers.remove(i);
        stack.remove(i).pause().stop().destroy();
        Activity caller = (Activity) call[0];
        if ((int) call[1] >= 0 && caller != null && !caller.isDestroyed()) {
            shadowOf(caller).callOnActivityResult((int) call[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        if (!stack.isEmpty() && i == stack.size()) {
            stack.get(stack.size() - 1).resume();
        }
    }

    /** Presses Back on the screen on top. */
    public Activity back() throws Exception {
        top().onBackPressed();
        return run(500);
    }

    /** How many screens of type are open. */
    public int count(Class<? extends Activity> type) {
        int n = 0;
        for (ActivityController<? extends Activity> c : stack) {
            n += type.isInstance(c.get()) ? 1 : 0;
        }
        return n;
    }

    /** The activity on top. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Lets millis pass, in steps of the main looper's clock and real time (for the app's worker
     * threads), starting each activity the app asks for and closing each that finishes.
     */
    public Activity run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Robolectric hands the started activities back newest first; Android starts them in order.
            java.util.LinkedList<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new java.util.LinkedList<>();
            for (org.robolectric.shadows.ShadowActivity.IntentForResult n; (n = shadowOf(any).getNextStartedActivityForResult()) != null; ) {
                started.addFirst(n);
            }
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next : started) {
                Intent intent = next.intent;
                if (intent.getComponent() == null) {
                    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
                    android.content.pm.ResolveInfo own = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                    intent.setPackage(null);
                    if (own != null) {
                        intent.setClassName(own.activityInfo.packageName, own.activityInfo.name);
                    }
                }
                if (intent.getComponent() != null) {
                    start(intent, next.requestCode);
                } else {
                    external.add(intent);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (i < stack.size() && stack.get(i).get().isFinishing()) {
                    if (Boolean.getBoolean("host.trace")) {
                        System.err.println("host: finished " + stack.get(i).get());
                    }
                    close(i);
                }
            }
        }
        return top();
    }

    /** Runs until an activity of type is on top, for at most millis. */
    public <T extends Activity> T runUntil(Class<T> type, long millis) throws Exception {
        for (long t = 0; t < millis && !type.isInstance(top()); t += 250) {
            run(250);
        }
        return type.cast(top());
    }

    /**
     * Drags a finger across view by the given share of its width, as a user swipes (negative: to
     * the left), then lets the view settle.
     */
    public void swipe(View view, float share) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float dx = view.getWidth() * share;
        float x = at[0] + view.getWidth() / 2f - dx / 2f, y = at[1] + view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        long up = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x + dx, y, 0));
        run(1000);
    }

    /**
     * Opens the app as a first start does, swipes through the guide like a user, and runs until
     * the claw-machine home shows.
     */
    public Activity startToHome() throws Exception {
        launch();
        run(3000);
        for (int i = 0; i < 4 && top().getClass().getSimpleName().equals("AppGuideActivity"); i++) {
            swipe(top().findViewById(android.R.id.content), -0.8f);
        }
        for (int t = 0; t < 20000 && !top().getClass().getSimpleName().equals("ZhuaWaWaActivity"); t += 250) {
            run(250);
        }
        // lets the home's first requests come back, as a user looks at the screen
        return run(1500);
    }

    /** Taps the view of id on the screen on top, then lets a second pass. */
    public Activity click(int id) throws Exception {
        return click(top().findViewById(id));
    }

    /** Taps view, then lets a second pass. */
    public Activity click(View view) throws Exception {
        view.performClick();
        return run(1000);
    }

    /**
     * Touches the screen on top at the centre of view, as a finger does: the window hands the
     * touch to whatever lies there on top, then a second passes.
     */
    public Activity touch(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = top().getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        return run(1000);
    }

    /** Taps the shown text, as a user does: the nearest view around it that takes clicks. */
    public Activity tap(String text) throws Exception {
        View view = findText(text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe());
        }
        View item = view;
        while (!item.hasOnClickListeners() && item.getParent() instanceof View
                && !(item.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            item = (View) item.getParent();
        }
        // In a list item the user taps the part of the item that takes clicks.
        return click(item.hasOnClickListeners() ? item : clickable(item));
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view on the screen on top whose text is text, or null. */
    public View findText(String text) {
        return findText(top().getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity on top and the texts it shows. */
    public String describe() {
        StringBuilder out = new StringBuilder(top().getClass().getName());
        texts(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen on top into a PNG file. */
    public void screenshot(File png) throws IOException {
        View root = top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
