/*
 * Template for enter and exit animations. A subclass turns a base duration into the full duration
 * and adds animators to a fresh AnimatorSet on each enter or exit, and the base class then starts
 * that set.
 */
package lib.notification.animation;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * 通知的进入/退出动画基类: 子类把动画加入getAnimatorSet()
 */
public abstract class BaseAnimation {
    /**
     * 默认的基础时长(毫秒), 经computeDuration换算成duration
     */
    public static final long BASE_DURATION = 300;

    /**
     * 整个进入(或退出)动画的时长
     */
    protected long duration;

    private AnimatorSet animatorSet = new AnimatorSet();

    public BaseAnimation() {
        // This runs the subclass's computeDuration from the constructor, before subclass fields
        // are initialised, so that method must not depend on instance state.
        duration = computeDuration(BASE_DURATION);
    }

    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 以基础时长baseDuration重新计算duration
     */
    public void setBaseDuration(long baseDuration) {
        duration = computeDuration(baseDuration);
    }

    public void enter(View view) {
        // A new set on each call, so exit does not replay the enter animators added earlier.
        animatorSet = new AnimatorSet();
        setupEnterAnimation(view);
        animatorSet.start();
    }

    public void exit(View view) {
        animatorSet = new AnimatorSet();
        setupExitAnimation(view);
        animatorSet.start();
    }

    protected abstract void setupEnterAnimation(View view);

    protected abstract void setupExitAnimation(View view);

    /**
     * 由基础时长算出整个动画的时长
     */
    protected abstract long computeDuration(long baseDuration);
}
