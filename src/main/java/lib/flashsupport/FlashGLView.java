/*
 * Draws every added FlashScene on one canvas each frame, passing each the milliseconds since the
 * previous frame. addScene, removeScene and onResume request a redraw, and onDraw asks for the
 * next frame only while scenes remain and the view is not paused, so the frame loop stops by
 * itself when idle and restarts on the next add or resume.
 */
package lib.flashsupport;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 同时播放多段动画(FlashScene)的画布; 场景可从任意线程加入和移除
 */
public class FlashGLView extends View {
    /**
     * Copy-on-write, so onDraw walks a snapshot while other threads add or remove scenes.
     */
    private final CopyOnWriteArrayList<FlashScene> scenes = new CopyOnWriteArrayList<>();
    private long lastTime;
    private boolean paused;

    public FlashGLView(Context context) {
        super(context);
    }

    public FlashGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addScene(FlashScene scene) {
        scenes.add(scene);
        postInvalidateOnAnimation();
    }

    public void removeScene(FlashScene scene) {
        scenes.remove(scene);
        postInvalidateOnAnimation();
    }

    public void onResume() {
        paused = false;
        lastTime = 0;
        postInvalidateOnAnimation();
    }

    public void onPause() {
        paused = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Draws at 1000 and 1016 give dt 16; the first draw after idle or onResume, and every draw
        // while paused, gives 0 so scenes hold still.
        double dt = lastTime == 0 || paused ? 0 : now - lastTime;
        lastTime = now;
        for (FlashScene scene : scenes) {
            scene.draw(canvas, getWidth(), getHeight(), dt);
        }
        if (scenes.isEmpty() || paused) {
            // The next scene starts from its first frame, not from the idle time.
            lastTime = 0;
        } else {
            postInvalidateOnAnimation();
        }
    }
}
