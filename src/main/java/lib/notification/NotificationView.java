/*
 * Runs one notification on a timeline. show adds the view to the container and starts the enter
 * animation, then two chained postDelayed callbacks on the view start the exit animation and
 * remove the view. The delays come from the animation's full duration, so they follow whatever
 * computeDuration returns for the chosen effect.
 */
package lib.notification;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import lib.notification.animation.BaseAnimation;

/**
 * 在Activity的某个容器中弹出的通知: 以动画进入, 停留displayDuration后以动画退出并移除
 */
public class NotificationView {
    private ViewGroup container;
    private View view;
    private BaseAnimation animation;
    private NotificationConfig config;

    private NotificationView(Activity activity, Effects effect, int containerId, View view, NotificationConfig config) {
        this.container = (ViewGroup) activity.findViewById(containerId);
        this.view = view;
        this.animation = effect.getAnimation();
        this.config = config;
    }

    public static NotificationView build(Activity activity, Effects effect, int containerId, View view, NotificationConfig config) {
        return new NotificationView(activity, effect, containerId, view, config);
    }

    public void show() {
        container.addView(view);
        // Set before enter, so the animators built in setupEnterAnimation and both getDuration
        // delays below use the configured length.
        animation.setBaseDuration(config.animDuration);
        animation.enter(view);
        // With SlideOnTopAnimation and the default config, exit starts 300 + 1500 = 1800 ms after
        // show, and the view is removed at 2100 ms.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation.exit(view);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(view);
                    }
                }, animation.getDuration());
            }
        }, animation.getDuration() + config.displayDuration);
    }
}
