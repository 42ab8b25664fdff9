/*
 * Gates PublishPicActivity's camera launch behind the CAMERA and RECORD_AUDIO runtime permissions.
 * When both are already held, checkCameraPermission starts the camera at once. Otherwise it either
 * hands the activity a request object for a rationale step or asks the system directly with
 * request code 10. The activity must forward its permission result to onCameraPermissionResult,
 * which starts the camera on grant and separates a never-ask-again denial from a plain refusal.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PublishPicPermissions {
    private static final int CAMERA_REQUEST_CODE = 10;
    /**
     * The same array drives the held check, the rationale test and the request, so all three
     * always cover both permissions together.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private PublishPicPermissions() {
    }

    static void checkCameraPermission(PublishPicActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, CAMERA_PERMISSIONS)) {
            target.startCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
            target.showMediaPermissionTip(new CameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Results carrying any other request code fall through and are ignored. After a denial, the
     * rationale test returns false when the user picked never-ask-again, so that case goes to
     * onMediaPermissionNeverAsk and every other denial goes to onMediaPermissionRefuse.
     */
    static void onCameraPermissionResult(PublishPicActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startCamera();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                        target.onMediaPermissionNeverAsk();
                    } else {
                        target.onMediaPermissionRefuse();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity only weakly, so a pending rationale does not keep it alive. Both proceed
     * and cancel silently do nothing once it has been collected; cancel counts as a refusal.
     */
    private static final class CameraPermissionRequest implements PermissionRequest {
        private final WeakReference<PublishPicActivity> weakTarget;

        private CameraPermissionRequest(PublishPicActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PublishPicActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            PublishPicActivity target = weakTarget.get();
            if (target == null) return;
            target.onMediaPermissionRefuse();
        }
    }
}
