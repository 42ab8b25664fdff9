/*
 * Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry
 * serves. Only the members the app calls are written.
 */
package com.alibaba.sdk.android.push;

import android.os.Handler;
import android.os.Looper;

/**
 * The push channel of this device. The stand-in's channel is registered from the start and every
 * account binds; the answer comes on the main looper. No push message comes through it: the
 * app's notices arrive over its XMPP chat.
 */
public class CloudPushService {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The id of this device once registered, null before. */
    private String deviceId;

    /** Registers the device; the callback gets its id. */
    public void register(final android.content.Context context, final CommonCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID) + "-" + context.getPackageName();
                callback.onSuccess(deviceId);
            }
        });
    }

    /** Binds an account to the registered device; fails before the device is registered. */
    public void bindAccount(final String account, final CommonCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceId == null) {
                    callback.onFailed("NOT_REGISTERED", "the device is not registered");
                } else {
                    callback.onSuccess(account);
                }
            }
        });
    }
}
