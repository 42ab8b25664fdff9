/*
 * Runs the runtime permission flow for WebStartShowActivity with a location group (fine and
 * coarse) and a media group (camera and audio recording), each under its own request code.
 * Requesting a group calls the activity's granted callback at once if all of it is already held.
 * If a rationale is due, it passes a PermissionRequest to the activity's rationale method;
 * otherwise it opens the system dialog. The activity forwards onRequestPermissionsResult to
 * handlePermissionResult, which uses the request code to choose the granted, never-ask-again or
 * refused callback.
 */
package com.bratetix.onetwo.module.room;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WebStartShowPermissionHelper {
    /**
     * handlePermissionResult routes results only by these codes, so they must stay distinct.
     */
    private static final int LOCATION_REQUEST_CODE = 14;
    private static final int MEDIA_REQUEST_CODE = 15;
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] MEDIA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private WebStartShowPermissionHelper() {
    }

    /**
     * WebStartShowActivity's rationale method proceeds immediately, so the rationale branch
     * re-asks the system straight away. A grant lands in onLocationPermission, which starts
     * locating.
     */
    static void requestLocationPermission(@NonNull WebStartShowActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
            target.onLocationPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
            target.showLocationPermissionTip(new WebStartShowLocationPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
        }

    }

    /**
     * A held or newly granted media group leads to skipToPlay, which opens the live room and
     * finishes the activity.
     */
    static void requestMediaPermission(@NonNull WebStartShowActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, MEDIA_PERMISSIONS)) {
            target.skipToPlay();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, MEDIA_PERMISSIONS)) {
            target.showMediaPermissionTip(new WebStartShowMediaPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, MEDIA_PERMISSIONS, MEDIA_REQUEST_CODE);
        }
    }

    /**
     * A denial is split by whether a rationale would still be shown. No rationale right after the
     * dialog means the user chose "never ask again"; otherwise it is a plain refusal. Any other
     * request code is ignored.
     */
    static void handlePermissionResult(@NonNull WebStartShowActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                    target.onLocationPermissionNeverAsk();
                } else {
                    target.onLocationPermissionRefuse();
                }
                break;
            case MEDIA_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.skipToPlay();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, MEDIA_PERMISSIONS)) {
                    target.onMediaPermissionNeverAsk();
                } else {
                    target.onMediaPermissionRefuse();
                }
                break;
        }
    }

    /**
     * proceed asks again under code 14, so the answer still reaches handlePermissionResult; cancel
     * reports a refusal, which the activity handles silently.
     */
    private static final class WebStartShowLocationPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale does not keep a finished activity alive; both
         * callbacks do nothing once it has been collected.
         */
        private final WeakReference<WebStartShowActivity> weakTarget;

        private WebStartShowLocationPermissionRequest(@NonNull WebStartShowActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            WebStartShowActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
            }
        }

        @Override
        public void cancel() {
            WebStartShowActivity target = this.weakTarget.get();
            if (target != null) {
                target.onLocationPermissionRefuse();
            }
        }
    }



    /**
     * proceed asks for camera and audio under code 15; cancel leads to the permission-failure
     * toast through onMediaPermissionRefuse.
     */
    private static final class WebStartShowMediaPermissionRequest implements PermissionRequest {
        private final WeakReference<WebStartShowActivity> weakTarget;

        private WebStartShowMediaPermissionRequest(@NonNull WebStartShowActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            WebStartShowActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, MEDIA_PERMISSIONS, MEDIA_REQUEST_CODE);
            }
        }

        @Override
        public void cancel() {
            WebStartShowActivity target = this.weakTarget.get();
            if (target != null) {
                target.onMediaPermissionRefuse();
            }
        }
    }
}
