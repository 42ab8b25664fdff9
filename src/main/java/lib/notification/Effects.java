/*
 * Lists the notification effects, each tied to an animation class. getAnimation builds a new
 * instance through the class's no-arg constructor on every call, so each notification gets its own
 * AnimatorSet and duration.
 */
package lib.notification;

import lib.notification.animation.BaseAnimation;
import lib.notification.animation.BounceAnimation;
import lib.notification.animation.SlideOnTopAnimation;

/**
 * 通知的动画效果
 */
public enum Effects {
    slideOnTop(SlideOnTopAnimation.class),
    bounce(BounceAnimation.class);

    private Class<? extends BaseAnimation> animationClass;

    Effects(Class<? extends BaseAnimation> animationClass) {
        this.animationClass = animationClass;
    }

    public BaseAnimation getAnimation() {
        try {
            return animationClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so callers need no try/catch.
            throw new IllegalStateException(e);
        }
    }
}
