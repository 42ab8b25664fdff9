/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves. Only the
 * members the app calls are written.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix: the position, the city it lies in, and an error code (0 when the fix worked).
 */
public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    /** No position could be found. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    /** The app may not read the location. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String city = "";
    private String cityCode = "";

    AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }
}
