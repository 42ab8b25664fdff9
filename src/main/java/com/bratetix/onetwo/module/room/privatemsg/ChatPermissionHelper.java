/*
 * Runs camera and voice actions on a ChatFragment only once the matching Android runtime
 * permission is held, and asks for it when it is missing. Each request method runs the action at
 * once if the permission is held, otherwise shows the fragment's rationale tip with a
 * PermissionRequest, or asks the system directly. The system's answer must be passed back through
 * onRequestPermissionsResult, which maps the request code to that same action, a refusal callback
 * or a never-ask callback.
 */
package com.bratetix.onetwo.module.room.privatemsg;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Helper methods for
 * {@link ChatFragment}'s permission operation.
 */
final class ChatPermissionHelper {
    private static final String[] CAMERA_PERMISSIONS = new String[]{"android.permission.CAMERA"};

    /**
     * onRequestPermissionsResult switches on these codes, so they must stay distinct and match the
     * ones passed to requestPermissions.
     */
    private static final int AUDIO_REQUEST_CODE = 3;

    private static final int CAMERA_REQUEST_CODE = 2;

    private static final String[] AUDIO_PERMISSIONS = new String[]{"android.permission.RECORD_AUDIO"};

    private ChatPermissionHelper() {
    }

    static void requestAudioPermission(ChatFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), AUDIO_PERMISSIONS)) {
            target.voiceMode();
        } else {
            // True when the user has denied before without turning off future prompts; the tip's
            // PermissionRequest lets the user go on to the system dialog or give up.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), AUDIO_PERMISSIONS)) {
                target.showAudioPermissionTip(new AudioPermissionRequest(target));
            } else {
                target.requestPermissions(AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE);
            }
        }
    }

    static void requestCameraPermission(ChatFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), CAMERA_PERMISSIONS)) {
            target.takeCamera();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), CAMERA_PERMISSIONS)) {
                target.showCameraPermissionTip(new CameraPermissionRequest(target));
            } else {
                target.requestPermissions(CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
            }
        }
    }


    /**
     * Unknown request codes fall to default and are ignored. After a denial, a false rationale
     * check means the system will no longer show its dialog, so this is reported as never-ask
     * rather than a plain refusal.
     */
    static void onRequestPermissionsResult(ChatFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takeCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), CAMERA_PERMISSIONS)) {
                    target.onCameraPermissionNeverAsk();
                } else {
                    target.onCameraPermissionRefuse();
                }
                break;
            case AUDIO_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.voiceMode();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), AUDIO_PERMISSIONS)) {
                    target.onAudioPermissionNeverAsk();
                } else {
                    target.onAudioPermissionRefuse();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handed to the rationale tip. It holds the fragment weakly so an open tip does not keep it
     * alive, and both callbacks do nothing once the fragment has been collected.
     */
    private static final class CameraPermissionRequest implements PermissionRequest {
        private final WeakReference<ChatFragment> weakTarget;

        private CameraPermissionRequest(ChatFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ChatFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ChatFragment target = weakTarget.get();
            if (target == null) return;
            target.onCameraPermissionRefuse();
        }
    }

    private static final class AudioPermissionRequest implements PermissionRequest {
        private final WeakReference<ChatFragment> weakTarget;

        private AudioPermissionRequest(ChatFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ChatFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ChatFragment target = weakTarget.get();
            if (target == null) return;
            target.onAudioPermissionRefuse();
        }
    }
}
