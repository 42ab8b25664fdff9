/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves. Only the
 * members the app calls are written.
 */
package com.amap.api.location;

/**
 * Hears each location fix (or failure) of an AMapLocationClient.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
