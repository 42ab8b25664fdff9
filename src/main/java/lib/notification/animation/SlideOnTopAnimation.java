/*
 * Slides the view down from one view-height above its place while fading it in, and reverses both
 * moves on exit. The full duration equals the base duration.
 */
package lib.notification.animation;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 从顶部滑入、向顶部滑出
 */
public class SlideOnTopAnimation extends BaseAnimation {

    @Override
    protected void setupEnterAnimation(View view) {
        float height = measuredHeight(view);
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "translationY", -height, 0).setDuration(duration),
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration));
    }

    @Override
    protected void setupExitAnimation(View view) {
        float height = measuredHeight(view);
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "translationY", 0, -height).setDuration(duration),
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration));
    }

    @Override
    protected long computeDuration(long baseDuration) {
        return baseDuration;
    }

    /**
     * Before the first layout pass getHeight is 0, so the view is measured with no constraints.
     * For example, a view that is not yet laid out and has content 120 px tall yields 120.
     */
    private float measuredHeight(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }
}
