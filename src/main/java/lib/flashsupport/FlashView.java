/*
 * Plays one flajson animation through a FlaPlayer, fitted into the view's width and a given height
 * and centred. load builds the player, play sets the repeat and starts the frame loop, and onDraw
 * advances by the time since the last draw and schedules the next one while playing. stop freezes
 * the current frame; clear drops the player so nothing is drawn.
 */
package lib.flashsupport;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import lib.flashsupport.animation.FlashAnimator;
import lib.flashsupport.player.FlaPlayer;

/**
 * 播放一段flajson动画的View
 */
public class FlashView extends View {
    private FlaPlayer player;
    private boolean playing;
    private long lastTime;
    private float fitHeight;

    public FlashView(Context context) {
        super(context);
    }

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 读入dir/name.flajson, 纹理在dir/name/下; 动画缩放到放进控件宽和height高, 居中显示
     */
    public void load(String name, String dir, float height) {
        player = new FlaPlayer(new FlashAnimator(dir + "/" + name + ".flajson"), 1);
        player.build();
        fitHeight = height;
        // Before layout getWidth() is 0, which makes the scale 0; onSizeChanged refits once the
        // view has its size.
        player.fitTo(getWidth(), height);
        invalidate();
    }

    /**
     * @param times 播放遍数, 0为一直循环
     */
    public void play(int times) {
        // times 0 gives loop true and repeat count -1; times 3 gives loop false and repeat count
        // 3.
        player.setLoop(times == 0).setRepeatCount(times == 0 ? -1 : times);
        player.start();
        playing = true;
        lastTime = 0;
        invalidate();
    }

    public void stop() {
        playing = false;
    }

    public void clear() {
        playing = false;
        player = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (player != null) {
            player.fitTo(w, fitHeight);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (player == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (playing) {
            // play reset lastTime to 0, so the first draw after it advances by 0.
            player.advance(lastTime == 0 ? 0 : now - lastTime);
            postInvalidateOnAnimation();
        }
        lastTime = now;
        player.draw(canvas, getWidth(), getHeight());
    }
}
