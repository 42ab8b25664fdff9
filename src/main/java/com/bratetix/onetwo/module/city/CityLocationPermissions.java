/*
 * Runs the location permission flow for CityChooseActivity. requestLocationPermission calls
 * onLocationPermission when the permissions are held. If Android says to show a rationale, it
 * shows one with a request object; otherwise it asks the system with code 4. The activity passes
 * the system's answer to handlePermissionResult, which chooses granted, never-ask-again or
 * plain-denied handling.
 */
package com.bratetix.onetwo.module.city;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 选择城市权限
 */
final class CityLocationPermissions {
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Must match the code checked in handlePermissionResult; results with any other code are
     * ignored.
     */
    private static final int REQUEST_CODE_LOCATION = 4;

    private CityLocationPermissions() {
    }

    static void requestLocationPermission(CityChooseActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
            target.onLocationPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
            target.showLocationPermissionTip(new CityLocationPermissions.LocationPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
        }

    }

    static void handlePermissionResult(CityChooseActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // Every entry must be granted. A denial for which Android no longer offers a
                // rationale is treated as never ask again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                    target.onLocationPermissionNeverAsk();
                } else {
                    target.onLocationPermissionRefuse();
                }
            // The code-4 case falls through into this empty default, so nothing more runs.
            default:
        }
    }

    /**
     * The rationale handler receives this object. Its weak reference lets a destroyed activity be
     * collected, and both methods do nothing once the activity is gone.
     */
    private static final class LocationPermissionRequest implements PermissionRequest {
        private final WeakReference<CityChooseActivity> weakTarget;

        private LocationPermissionRequest(CityChooseActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        /**
         * Repeats the system request with the same permissions and code, so the answer reaches
         * handlePermissionResult.
         */
        @Override
        public void proceed() {
            CityChooseActivity target = (CityChooseActivity) this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, CityLocationPermissions.LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
            }

        }

        /**
         * Treated the same as a plain denial.
         */
        @Override
        public void cancel() {
            CityChooseActivity target = (CityChooseActivity) this.weakTarget.get();
            if (target != null) {
                target.onLocationPermissionRefuse();
            }

        }
    }
}
