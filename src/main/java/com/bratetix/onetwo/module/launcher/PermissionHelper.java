/*
 * Runs the launcher's runtime-permission flow for storage and phone state by hand, calling
 * LauncherActivity's annotated methods directly. If every permission is already granted, it goes
 * straight to onPermissionOK. If an explanation is due, it shows the rationale dialog; otherwise
 * it opens the system prompt with request code 7, whose result comes back through
 * handlePermissionResult.
 */
package com.bratetix.onetwo.module.launcher;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    private static final int PERMISSION_REQUEST_CODE = 7;
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private PermissionHelper() {
    }

    static void requestPermissions(LauncherActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onPermissionOK();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            target.showPermissionTip(new WeakPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Any denied permission counts as a refusal. If the system would no longer show a rationale,
     * the denial is treated as permanent and routed to onPermissionNeverAsk.
     */
    static void handlePermissionResult(LauncherActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionOK();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                    target.onPermissionNeverAsk();
                } else {
                    target.onPermissionRefuse();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so the rationale dialog's pending request does not keep a
     * destroyed activity alive; once the activity has been collected, proceed and cancel do
     * nothing.
     */
    private static final class WeakPermissionRequest implements PermissionRequest {
        private final WeakReference<LauncherActivity> weakTarget;

        private WeakPermissionRequest(LauncherActivity target) {
            this.weakTarget = new WeakReference<LauncherActivity>(target);
        }

        @Override
        public void proceed() {
            LauncherActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            LauncherActivity target = weakTarget.get();
            if (target == null) return;
            target.onPermissionRefuse();
        }
    }
}
