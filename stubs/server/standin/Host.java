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
import java.util.List;

public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Grants what the manifest asks for and starts the launcher activity. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    /** Starts the activity of intent as the host does, and shows it. */
    public Activity start(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (!stack.isEmpty()) {
            top().getWindow();
            stack.get(stack.size() - 1).pause();
        }
        if (Boolean.getBoolean("host.trace")) {
            System.err.println("host: start " + intent);
        }
        controller.setup();
        stack.add(controller);
        return controller.get();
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
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    if (Boolean.getBoolean("host.trace")) {
                        System.err.println("host: finished " + stack.get(i).get());
                    }
                    stack.remove(i).pause().stop().destroy();
                    if (!stack.isEmpty() && i == stack.size()) {
                        stack.get(stack.size() - 1).resume();
                    }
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
        return top();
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
