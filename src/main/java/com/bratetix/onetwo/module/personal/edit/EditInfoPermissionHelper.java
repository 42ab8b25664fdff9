/*
 * Runs the camera permission flow for EditInfoActivity. showCameraWithCheck opens the camera when
 * the permission is held; otherwise it asks the activity to show a rationale or requests the
 * permission under code 5. The activity must pass its onRequestPermissionsResult arguments to
 * onRequestCameraResult so the answer reaches takeCamera or one of the refusal callbacks.
 */
package com.bratetix.onetwo.module.personal.edit;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditInfoPermissionHelper {

    /**
     * Must match the code used in showCameraWithCheck and proceed, since onRequestCameraResult
     * ignores every other code.
     */
    private static final int REQUEST_CODE_CAMERA = 5;
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    private EditInfoPermissionHelper() {
    }

    static void showCameraWithCheck(EditInfoActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, CAMERA_PERMISSIONS)) {
            mainActivity.takeCamera();
        } else {
            // On the rationale path the activity gets a request object and decides whether to call
            // proceed or cancel.
            if (PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, CAMERA_PERMISSIONS)) {
                mainActivity.showCameraPermissionTip(new EditInfoCameraRequest(mainActivity));
            } else {
                ActivityCompat.requestPermissions(mainActivity, CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Results with other request codes are ignored, so the activity can forward every permission
     * result here.
     */
    static void onRequestCameraResult(EditInfoActivity mainActivity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    mainActivity.takeCamera();
                } else {
                    // After a denial, Android stops asking for a rationale once the user has
                    // chosen not to be asked again, so that case goes to
                    // onCameraPermissionNeverAsk and the other case counts as a plain refusal.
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
    private static final class EditInfoCameraRequest implements PermissionRequest {
        private final WeakReference<EditInfoActivity> weakTarget;

        private EditInfoCameraRequest(EditInfoActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            // If the activity has been collected, proceed and cancel both do nothing.
            EditInfoActivity target = weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA);
            }
        }

        @Override
        public void cancel() {
            EditInfoActivity target = weakTarget.get();
            if ((target != null)){
                target.onCameraPermissionRefuse();
            }
        }
    }
}
