/*
 * Wraps a single AMap location client set up for one high-accuracy fix with address lookup, mock
 * locations disabled and active Wi-Fi scanning. init builds the shared instance and must run
 * before getInstance, which otherwise returns null. startLocation then requests the fix, and the
 * listener receives the result.
 */
package com.bratetix.onetwo.module.main;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bratetix.onetwo.application.base.App;

import org.greenrobot.eventbus.EventBus;

/**
 * 定位功能
 *
 */

public class LocationHelper {
    private static LocationHelper instance;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only a successful fix (error code 0) saves the city. The location is posted to
            // EventBus whatever the outcome, so subscribers must check it for null and for errors.
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                App.getApp().saveLocation(aMapLocation.getCity());
            }
            EventBus.getDefault().post(aMapLocation);
        }
    };

    public LocationHelper(Context context) {
        locationClient = new AMapLocationClient(context);
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(true);
        locationOption.setWifiActiveScan(true);
        locationOption.setMockEnable(false);
        locationOption.setInterval(5000);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);

    }

    /**
     * Calling init again replaces the instance without destroying the old client.
     */
    public static void init(Context context) {
        instance = new LocationHelper(context);
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    public void startLocation() {
        locationClient.startLocation();
    }

    public void stopLocation() {
        locationClient.stopLocation();
    }

    public void destroy() {
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.onDestroy();
    }

}
