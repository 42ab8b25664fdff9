/*
 * Puts the chat screen's camera and microphone actions behind Android runtime permissions, using
 * PermissionsDispatcher helpers. Each request method checks the grant first and runs takeCamera or
 * voiceMode at once. If the grant is missing, it either shows the activity's rationale with a
 * PermissionRequest callback or asks the system. The system's answer must be routed back through
 * onPermissionsResult. That method uses the fixed request codes to choose the action or the
 * never-ask and refusal handlers.
 */
package com.bratetix.onetwo.module.message.chat;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ChatPermissions {

    /**
     * Distinct request codes let onPermissionsResult tell camera results apart from audio results.
     */
    private static final int CAMERA_REQUEST_CODE = 0;
    private static final int AUDIO_REQUEST_CODE = 1;
    private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    private static final String[] AUDIO_PERMISSIONS = {"android.permission.RECORD_AUDIO"};

    private ChatPermissions() {
    }

    /**
     * Runs voiceMode at once when recording is already granted. When Android says a rationale is
     * due, it hands the activity a request that can proceed or cancel. Otherwise it asks the
     * system directly, and the answer arrives later in onPermissionsResult.
     */
    static void requestAudioPermission(ChatActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, AUDIO_PERMISSIONS)) {
            target.voiceMode();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, AUDIO_PERMISSIONS)) {
            target.showAudioPermissionTip(new AudioPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE);
        }
    }

    /**
     * Same three-way flow as the audio request, ending in takeCamera when the permission is
     * granted.
     */
    static void requestCameraPermission(ChatActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, CAMERA_PERMISSIONS)) {
            target.takeCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
            target.showCameraPermissionTip(new CameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * A grant runs the action. A denial is split into never-ask and plain refusal by whether a
     * rationale would still be shown. Request codes other than 0 and 1 fall through the switch and
     * are ignored.
     */
    static void onPermissionsResult(ChatActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takeCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                    // Never ask again is selected, or device policy prohibits the app from having that permission.
                    target.onCameraPermissionNeverAsk();
                } else {
                    target.onCameraPermissionRefuse();
                }
                break;
            case AUDIO_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.voiceMode();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, AUDIO_PERMISSIONS)) {
                    // Never ask again is selected, or device policy prohibits the app from having that permission.
                    target.onAudioPermissionNeverAsk();
                } else {
                    target.onAudioPermissionRefuse();
                }
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive. Once the activity
     * has been collected, proceed and cancel return without doing anything.
     */
    private static final class CameraPermissionRequest implements PermissionRequest {

        private final WeakReference<ChatActivity> mActivityRef;

        private CameraPermissionRequest(ChatActivity activity) {
            this.mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ChatActivity activity = mActivityRef.get();
            if (activity == null) return;
            // Re-issues the system request with the camera code, so the user's answer comes back
            // through onPermissionsResult.
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ChatActivity activity = mActivityRef.get();
            if (activity == null) return;
            // Declining the rationale counts as a plain refusal, not a never-ask.
            activity.onCameraPermissionRefuse();
        }
    }


    /**
     * Audio counterpart of CameraPermissionRequest, with the same weak reference and the same
     * early return when the activity is gone.
     */
    private static final class AudioPermissionRequest implements PermissionRequest {

        private final WeakReference<ChatActivity> mActivityRef;

        private AudioPermissionRequest(ChatActivity activity) {
            this.mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ChatActivity activity = mActivityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ChatActivity activity = mActivityRef.get();
            if (activity == null) return;
            activity.onAudioPermissionRefuse();
        }
    }
}
