/*
 * Immutable timing for one notification, built through Builder. NotificationView uses animDuration
 * as the animation's base duration and waits displayDuration between the end of the enter
 * animation and the start of the exit animation.
 */
package lib.notification;

/**
 * 通知的时长设置
 */
public class NotificationConfig {
    /**
     * 进入/退出动画的基础时长(毫秒)
     */
    public final long animDuration;
    /**
     * 进入后停留的时长(毫秒)
     */
    public final long displayDuration;

    private NotificationConfig(Builder builder) {
        this.animDuration = builder.animDuration;
        this.displayDuration = builder.displayDuration;
    }

    public static class Builder {
        /**
         * Defaults used when a setter is not called; 300 ms equals BaseAnimation.BASE_DURATION.
         */
        private long animDuration = 300;
        private long displayDuration = 1500;

        public Builder setAnimDuration(long animDuration) {
            this.animDuration = animDuration;
            return this;
        }

        public Builder setDisplayDuration(long displayDuration) {
            this.displayDuration = displayDuration;
            return this;
        }

        public NotificationConfig build() {
            return new NotificationConfig(this);
        }
    }
}
