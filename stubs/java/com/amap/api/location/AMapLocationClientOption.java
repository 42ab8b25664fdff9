/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves. Only the
 * members the app calls are written.
 */
package com.amap.api.location;

/**
 * How a client locates: once or every interval, and whether it adds the address (the city).
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    boolean onceLocation;
    boolean needAddress = true;
    long interval = 2000;

    /** GPS and network together; the stand-in's one position serves every mode. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    /** Scans wifi for a better fix; the stand-in's position needs no scan. */
    public AMapLocationClientOption setWifiActiveScan(boolean scan) {
        return this;
    }

    /** Whether mock positions are accepted; the stand-in's position is its setting. */
    public AMapLocationClientOption setMockEnable(boolean enable) {
        return this;
    }

    /** Milliseconds between fixes when not located once. */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
