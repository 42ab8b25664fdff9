/*
 * Checks CAMERA and RECORD_AUDIO for RecordVideoPreActivity under request code 11. If both are
 * held, it calls nextActivity at once. If a rationale is due, it passes a request object to
 * showMediaPermissionTip; otherwise it opens the system dialog. onMediaPermissionResult must then
 * receive the activity's result and sorts it into grant, never-ask-again or refusal.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RecordVideoPrePermissions {
  private static final int MEDIA_REQUEST_CODE = 11;
  private static final String[] MEDIA_PERMISSIONS = {Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO} ;

  private RecordVideoPrePermissions() {
  }

  static void checkMediaPermission(RecordVideoPreActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, MEDIA_PERMISSIONS)) {
      target.nextActivity();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, MEDIA_PERMISSIONS)) {
        target.showMediaPermissionTip(new MediaPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, MEDIA_PERMISSIONS, MEDIA_REQUEST_CODE);
      }
    }
  }

  /**
   * Only request code 11 is handled. A grant requires verifyPermissions to accept grantResults;
   * after a denial, a false rationale test means never-ask-again.
   */
  static void onMediaPermissionResult(RecordVideoPreActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case MEDIA_REQUEST_CODE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.nextActivity();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, MEDIA_PERMISSIONS)) {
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
   * Holds the activity weakly, and both actions are dropped once it has been collected. proceed
   * repeats the system request with code 11; cancel maps to a refusal.
   */
  private static final class MediaPermissionRequest implements PermissionRequest {
    private final WeakReference<RecordVideoPreActivity> weakTarget;

    private MediaPermissionRequest(RecordVideoPreActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      RecordVideoPreActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, MEDIA_PERMISSIONS, MEDIA_REQUEST_CODE);
    }

    @Override
    public void cancel() {
      RecordVideoPreActivity target = weakTarget.get();
      if (target == null) return;
      target.onMediaPermissionRefuse();
    }
  }
}
