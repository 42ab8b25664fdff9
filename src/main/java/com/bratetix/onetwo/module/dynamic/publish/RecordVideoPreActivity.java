/*
 * Screen with no layout of its own that obtains CAMERA and RECORD_AUDIO before recording.
 * afterOnCreate asks RecordVideoPrePermissions to check both. On grant, nextActivity opens
 * RecordVideoActivity and closes this screen; on a refusal or a never-ask-again denial, a toast is
 * shown and the screen closes. The system result comes back through onRequestPermissionsResult,
 * which hands it to the same helper to pick the callback.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class RecordVideoPreActivity extends BaseActivity {
    /**
     * A caller's intent is retargeted so its extras survive; null gets a fresh intent.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RecordVideoPreActivity.class);
        } else {
            intent.setClass(context, RecordVideoPreActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        RecordVideoPrePermissions.checkMediaPermission(this);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
    }


    @NeedsPermission({Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})
    public void nextActivity() {
        RecordVideoActivity.startFrom(this, null);
        finish();
    }


    @OnShowRationale({Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})
    public void showMediaPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
        finish();
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // delegate the permission handling to RecordVideoPrePermissions
        RecordVideoPrePermissions.onMediaPermissionResult(this, requestCode, grantResults);
    }
}
