/*
 * BasePlayer.onFinished forwards to this only when a listener has been set.
 */
package lib.flashsupport.listener;

/**
 * 播放器播完动画时的回调
 */
public interface AnimationListener {
    void onAnimationEnd();
}
