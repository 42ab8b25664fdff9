/*
 * Runs the location runtime-permission flow for a NearInHome2Fragment, asking for fine and coarse
 * location together. requestLocation calls onLocationPermission at once when both are already
 * granted. Otherwise it hands a rationale request to showLocationPermissionTip, or asks the system
 * directly under request code 8. handleRequestResult must be given the fragment's permission
 * result to finish the flow: a grant goes to onLocationPermission, and a denial goes to
 * onLocationPermissionNeverAsk or onLocationPermissionRefuse. The nested request holds the
 * fragment only weakly, so a pending rationale does not keep it alive.
 */
package com.bratetix.onetwo.module.home.near;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class NearInHome2LocationPermission {
    private NearInHome2LocationPermission() {
    }

    private static final String[] PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest
            .permission.ACCESS_COARSE_LOCATION};

    /**
     * Ties the system's answer back to handleRequestResult; results carrying any other code fall
     * to the default branch and are ignored.
     */
    private static final int LOCATION_REQUEST_CODE = 8;

    static void requestLocation(NearInHome2Fragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(),
                PERMISSIONS)) {
            target.onLocationPermission();
        } else {
            // A rationale is due when the user has denied before but has not chosen never to be
            // asked again, so the fragment gets a chance to explain first.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSIONS)) {
                target.showLocationPermissionTip(new NearInHome2PermissionRequest(target));
            } else {
                target.requestPermissions(PERMISSIONS, LOCATION_REQUEST_CODE);
            }
        }
    }

    static void handleRequestResult(NearInHome2Fragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // verifyPermissions is true only when every entry in grantResults is granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermission();
                } else {
                    // After a denial, no rationale means the user ticked never ask again, which is
                    // reported apart from a plain refusal.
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

    private static final class NearInHome2PermissionRequest implements PermissionRequest {
        private final WeakReference<NearInHome2Fragment> weakTarget;

        private NearInHome2PermissionRequest(NearInHome2Fragment target) {
            this.weakTarget = new WeakReference<NearInHome2Fragment>(target);
        }

        @Override
        public void proceed() {
            NearInHome2Fragment target = this.weakTarget.get();
            // The fragment may have been collected while the rationale was up; the call then does
            // nothing.
            if (target == null) return;
            target.requestPermissions(PERMISSIONS, LOCATION_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            NearInHome2Fragment target = this.weakTarget.get();
            // Same weak-reference guard as proceed: a collected fragment gets no refusal callback.
            if (target == null) return;
            target.onLocationPermissionRefuse();
        }
    }
}
