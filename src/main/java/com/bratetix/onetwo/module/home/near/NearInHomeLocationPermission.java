/*
 * Runs the location runtime-permission flow for NearInHomeFragment, asking for fine and coarse
 * location together under request code 9. requestLocation calls onLocationPermission when both are
 * held. Otherwise it gives showLocationPermissionTip a weakly held request or asks the system
 * directly. The fragment forwards its permission results to handleRequestResult, which sends a
 * grant to onLocationPermission. A denial goes to onLocationPermissionNeverAsk when no rationale
 * would be shown any more, and to onLocationPermissionRefuse otherwise.
 */
package com.bratetix.onetwo.module.home.near;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class NearInHomeLocationPermission {
    private NearInHomeLocationPermission(){}

    private static final String[] PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest
            .permission.ACCESS_COARSE_LOCATION};

    /**
     * handleRequestResult acts only on this code; the fragment forwards every result, so other
     * codes are ignored there.
     */
    private static final int LOCATION_REQUEST_CODE = 9;

    static void requestLocation(NearInHomeFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(),
                PERMISSIONS)) {
            target.onLocationPermission();
        } else {
            // True after an earlier denial without never-ask, so the fragment may explain before
            // the system dialog.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSIONS)) {
                target.showLocationPermissionTip(new NearInHomePermissionRequest(target));
            } else {
                target.requestPermissions(PERMISSIONS, LOCATION_REQUEST_CODE);
            }
        }
    }

    static void handleRequestResult(NearInHomeFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // Passes only when every grant result is granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermission();
                } else {
                    // No rationale after a denial means never ask again was chosen; the fragment
                    // then falls back to the default city.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSIONS)) {
                        target.onLocationPermissionNeverAsk();
                    } else {
                        target.onLocationPermissionRefuse();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class NearInHomePermissionRequest implements PermissionRequest {
        private final WeakReference<NearInHomeFragment> weakTarget;

        private NearInHomePermissionRequest(NearInHomeFragment target) {
            this.weakTarget = new WeakReference<NearInHomeFragment>(target);
        }

        @Override
        public void proceed() {
            NearInHomeFragment target = this.weakTarget.get();
            // If the fragment has been collected, proceeding does nothing.
            if (target == null) return;
            target.requestPermissions(PERMISSIONS, LOCATION_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            NearInHomeFragment target = this.weakTarget.get();
            // The same guard applies to cancel, so no refusal callback goes to a collected
            // fragment.
            if (target == null) return;
            target.onLocationPermissionRefuse();
        }
    }
}
