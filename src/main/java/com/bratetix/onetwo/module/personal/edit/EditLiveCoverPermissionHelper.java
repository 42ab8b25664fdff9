/*
 * Runs the camera permission flow for EditLiveCoverActivity. showCameraWithCheck opens the camera
 * when the permission is held; otherwise it asks the activity for a rationale or requests the
 * permission under code 6. onRequestCameraResult, fed from the activity's
 * onRequestPermissionsResult, turns the answer into takeCamera, a refusal or the never-ask
 * callback.
 */
package com.bratetix.onetwo.module.personal.edit;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditLiveCoverPermissionHelper {

    /**
     * Permission request codes arrive in onRequestPermissionsResult, not onActivityResult, so
     * sharing the value 6 with the activity's camera capture result does not mix the two.
     */
    private static final int REQUEST_CODE_CAMERA = 6;
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    private EditLiveCoverPermissionHelper() {
    }

    static void showCameraWithCheck(EditLiveCoverActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, CAMERA_PERMISSIONS)) {
            mainActivity.takeCamera();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, CAMERA_PERMISSIONS)) {
                // The activity receives a request it can proceed or cancel; EditLiveCoverActivity
                // always proceeds straight away.
                mainActivity.showCameraPermissionTip(new LiveCoverCameraRequest(mainActivity));
            } else {
                ActivityCompat.requestPermissions(mainActivity, CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA);
            }
        }
    }

    static void onRequestCameraResult(EditLiveCoverActivity mainActivity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    mainActivity.takeCamera();
                } else {
                    // A denial with no rationale wanted is treated as never ask again; a denial
                    // that still wants one is a plain refusal.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, CAMERA_PERMISSIONS)) {
                        mainActivity.onCameraPermissionNeverAsk();
                    } else {
                        mainActivity.onCameraPermissionRefuse();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Holds the activity weakly so a pending rationale does not leak it.
    private static final class LiveCoverCameraRequest implements PermissionRequest {
        private final WeakReference<EditLiveCoverActivity> weakTarget;

        private LiveCoverCameraRequest(EditLiveCoverActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            // If the activity has been collected, proceed and cancel both do nothing.
            EditLiveCoverActivity target = weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA);
            }
        }

        @Override
        public void cancel() {
            EditLiveCoverActivity target = weakTarget.get();
            if ((target != null)){
                target.onCameraPermissionRefuse();
            }
        }
    }
}
