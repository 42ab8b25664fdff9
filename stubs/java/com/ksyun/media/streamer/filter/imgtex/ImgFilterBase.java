/*
 * Stand-in for the KSYun streamer SDK (com.ksyun.media.streamer), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.streamer.filter.imgtex;

/**
 * A video filter. The stand-in's built-in beauty filter supports skin smoothing (grind),
 * whitening and ruddiness and keeps their ratios; it draws no frames.
 */
public class ImgFilterBase {

    private float grindRatio;
    private float whitenRatio;
    private float ruddyRatio;

    ImgFilterBase() {
    }

    public boolean isGrindRatioSupported() {
        return true;
    }

    public boolean isWhitenRatioSupported() {
        return true;
    }

    public boolean isRuddyRatioSupported() {
        return true;
    }

    /** 0..1 */
    public void setGrindRatio(float ratio) {
        grindRatio = ratio;
    }

    public float getGrindRatio() {
        return grindRatio;
    }

    /** 0..1 */
    public void setWhitenRatio(float ratio) {
        whitenRatio = ratio;
    }

    public float getWhitenRatio() {
        return whitenRatio;
    }

    /** -1..1 */
    public void setRuddyRatio(float ratio) {
        ruddyRatio = ratio;
    }

    public float getRuddyRatio() {
        return ruddyRatio;
    }
}
