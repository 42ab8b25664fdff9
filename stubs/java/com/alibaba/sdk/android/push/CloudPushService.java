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

    public void bindAccount(final String account, final CommonCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(account);
            }
        });
    }
}
