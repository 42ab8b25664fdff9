/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves. Only the
 * members the app calls are written.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Locates the device. The stand-in's device stands where the app's manifest meta-data puts it:
 * "AMAP_LOCATION_LAT" and "AMAP_LOCATION_LNG" (degrees), in the city "AMAP_LOCATION_CITY" whose
 * AMap city code is "AMAP_LOCATION_CITYCODE". startLocation reports a fix on the main looper,
 * then again every interval unless the option says once; without the location permission, or
 * without a position in the setting, the report carries the error code instead.
 */
public class AMapLocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = locate();
            if (!option.onceLocation) {
                handler.postDelayed(this, option.interval);
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void startLocation() {
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stopLocation() {
        handler.removeCallbacks(locate);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        AMapLocation location = new AMapLocation("lbs");
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            return location;
        }
        String lat = metaData("AMAP_LOCATION_LAT");
        String lng = metaData("AMAP_LOCATION_LNG");
        try {
            location.setLatitude(Double.parseDouble(lat == null ? "" : lat));
            location.setLongitude(Double.parseDouble(lng == null ? "" : lng));
        } catch (NumberFormatException e) {
            location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            return location;
        }
        location.setTime(System.currentTimeMillis());
        if (option.needAddress) {
            String city = metaData("AMAP_LOCATION_CITY");
            String cityCode = metaData("AMAP_LOCATION_CITYCODE");
            location.setCity(city == null ? "" : city);
            location.setCityCode(cityCode == null ? "" : cityCode);
        }
        return location;
    }

    private String metaData(String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
