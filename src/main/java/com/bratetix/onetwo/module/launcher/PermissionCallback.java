/*
 * Receives the user's answer from the permission rationale dialog.
 */
package com.bratetix.onetwo.module.launcher;

public interface PermissionCallback {
    void onProceed();

    void onCancel();
}
