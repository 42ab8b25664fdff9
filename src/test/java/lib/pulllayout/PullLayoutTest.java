/*
 * Builds a PullLayout in code inside a FrameLayout of a started Activity, with one plain View as
 * content and a listener that counts refreshes. Tests check the children and sizes after layout.
 * They also drag down to refresh, finish the refresh, take the layout out of the window and put it
 * back, idling the main looper so posted work and animations run.
 */
package lib.pulllayout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The pull layout made in code, as a list page or item that is taken off the screen and put back.
 */
@RunWith(RobolectricTestRunner.class)
public class PullLayoutTest {
    private FrameLayout window;
    private PullLayout pull;
    private View content;
    private int refreshes;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle so it has a window to lay out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = new FrameLayout(activity);
        activity.setContentView(window);
        pull = new PullLayout(activity);
        content = new View(activity);
        pull.addView(content);
        pull.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                refreshes++;
            }
        });
        window.addView(pull);
        // Runs the pending layout pass so sizes are set before tests read them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void madeInCodeItsFirstChildIsTheContentUnderAHeadAndAFoot() {
        // The one added View plus a head and a foot make three children, and the content must fill
        // the window.
        assertEquals(3, pull.getChildCount());
        assertEquals(window.getWidth(), content.getWidth());
        assertEquals(window.getHeight(), content.getHeight());
    }

    @Test
    public void aRefreshResultShownWhileOffTheScreenIsHiddenOnceBackAndPullsWorkAgain() {
        drag();
        assertEquals(1, refreshes);
        // finishRefresh is called while attached; the layout is then removed and 2000 ms pass with
        // it off the screen before it is added back.
        pull.finishRefresh();
        window.removeView(pull);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        window.addView(pull);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Back on screen, the content must sit at translation 0 again, and a second drag must
        // refresh, making 2.
        assertEquals(0f, content.getTranslationY(), 0f);
        drag();
        assertEquals(2, refreshes);
    }

    private void drag() {
        // All four events share t as down and event time; x is the window's centre and y goes 10,
        // 200, 600, 600, a downward drag of 590 pixels.
        long t = SystemClock.uptimeMillis();
        int x = window.getWidth() / 2;
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], x, step[1], 0);
            pull.dispatchTouchEvent(e);
            e.recycle();
        }
        // 500 ms lets the release animation and the refresh callback run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
