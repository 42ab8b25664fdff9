/*
 * Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry
 * serves. Only the members the app calls are written.
 */
package com.alibaba.sdk.android.push;

/**
 * Hears how a call to the push service ended.
 */
public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
