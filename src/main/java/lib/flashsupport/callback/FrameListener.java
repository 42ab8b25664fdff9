/*
 * FlaPlayer and PlistPlayer hand themselves to their animators as this listener through
 * setListener.
 */
package lib.flashsupport.callback;

/**
 * 帧动画播完(或播完一遍)时的回调
 */
public interface FrameListener {
    void onFinished();
}
