/*
 * Builds a bounce in two stages for a view with an icon and a message: on enter the icon wobbles
 * into scale, then after a pause the message widens from its left edge and fades in. On exit the
 * message shrinks first, then the icon. A view without an android.R.id.icon child gets no
 * animators.
 */
package lib.notification.animation;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 弹性动画
 */
public class BounceAnimation extends BaseAnimation {
    public BounceAnimation() {
        // If duration came from computeDuration(b), each phase gets b back: b = 300 gives 800, and
        // (800 - 200) / 2 = 300.
        enterDuration = (duration - 200) / 2;
        delay = 200;
        exitDuration = (duration - 200) / 2;
    }

    long enterDuration;
    long delay;//延迟时间
    long exitDuration;
    View icon;
    View message;

    @Override
    protected void setupEnterAnimation(View view) {
        icon = view.findViewById(android.R.id.icon);
        if (icon == null) return;
        message = view.findViewById(android.R.id.message);
        message.setAlpha(0f);
        // With the pivot at the top-left corner, the scaleX animation grows the message rightward
        // from its left edge.
        message.setPivotX(0f);
        message.setPivotY(0f);
        ObjectAnimator messageScaleXAnimator = ObjectAnimator.ofFloat(message, "scaleX", 0f, 0.5f, 1f, 1.1f, 1f)
                .setDuration(enterDuration * 2);
        // This animator fades the message in from the alpha of 0 set above.
        ObjectAnimator messageAlphaAnimator = ObjectAnimator.ofFloat(message, "alpha", 1f)
                .setDuration(enterDuration * 2);

        // The message waits for the icon to finish plus the pause: with enterDuration 300 it runs
        // from 500 ms to 1100 ms.
        messageScaleXAnimator.setStartDelay(enterDuration + delay);
        messageAlphaAnimator.setStartDelay(enterDuration + delay);
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(icon, "scaleX", 0, 0.5f, 1f, 0.9f, 1f, 1.2f, 1f)
                        .setDuration(enterDuration),
                ObjectAnimator.ofFloat(icon, "scaleY", 0, 0.5f, 1f, 1.2f, 1f, 0.9f, 1f)
                        .setDuration(enterDuration),
                messageScaleXAnimator,
                messageAlphaAnimator

        );
    }

    @Override
    protected void setupExitAnimation(View view) {
        icon = view.findViewById(android.R.id.icon);
        if (icon == null) return;
        message = view.findViewById(android.R.id.message);
        // This animator and the next one drive the icon, not the message, and start only once the
        // message has shrunk and the pause has passed.
        ObjectAnimator messageScaleXAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 1f, 1.2f, 1f, 0.9f, 1f, 0.5f, 0f)
                .setDuration(exitDuration * 2);
        ObjectAnimator messageAlphaAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 1f, 0.9f, 1f, 1.2f, 1f, 0.5f, 0f)
                .setDuration(exitDuration * 2);
        ObjectAnimator iconAlphaObjectAnimator = ObjectAnimator.ofFloat(icon, "alpha", 1f, 0f)
                .setDuration(exitDuration * 2);
        messageScaleXAnimator.setStartDelay(exitDuration + delay);
        messageAlphaAnimator.setStartDelay(exitDuration + delay);
        iconAlphaObjectAnimator.setStartDelay(exitDuration + delay);

        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(message, "scaleX", 1f, 1.1f, 1f, 0.5f, 0f)
                        .setDuration(exitDuration),
                messageScaleXAnimator,
                messageAlphaAnimator,
                iconAlphaObjectAnimator


        );
    }

    @Override
    protected long computeDuration(long baseDuration) {
        // Twice the base plus the 200 ms pause, which the constructor subtracts back out.
        return baseDuration * 2 + 200;
    }
}
