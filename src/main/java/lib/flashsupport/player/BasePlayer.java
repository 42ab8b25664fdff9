/*
 * Holds repeat, loop and listener settings, which subclasses copy into their animator on start.
 * Subclasses pass themselves to the animator as its FrameListener, and onFinished forwards the end
 * to the AnimationListener if one is set.
 */
package lib.flashsupport.player;

import android.graphics.Canvas;

import lib.flashsupport.callback.FrameListener;
import lib.flashsupport.listener.AnimationListener;

/**
 * 播放器基类: 设置播放次数和结束回调, 由FlashScene准备、推进和绘制
 */
public abstract class BasePlayer implements FrameListener {
    /**
     * Null until setListener; onFinished then does nothing.
     */
    protected AnimationListener listener;
    /**
     * 播放遍数, 大于0时优先于loop
     */
    protected int repeatCount = -1;
    protected boolean loop;

    public BasePlayer setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Setters return this so they chain, as FlashView does with setLoop and setRepeatCount.
     */
    public BasePlayer setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public BasePlayer setLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    /**
     * 读入纹理等准备工作, 可在后台线程调用
     */
    public abstract void build();

    /**
     * 按当前的播放次数设置开始播放
     */
    public abstract void start();

    /**
     * @param dt 距上一帧的毫秒数
     */
    public abstract void advance(double dt);

    /**
     * 在width x height的画布上画出当前帧
     */
    public abstract void draw(Canvas canvas, int width, int height);

    @Override
    public void onFinished() {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }
}
