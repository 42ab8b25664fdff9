/*
 * Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry
 * serves. Only the members the app calls are written.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

/**
 * Hands out the device's one push service.
 */
public class PushServiceFactory {

    private static final CloudPushService SERVICE = new CloudPushService();

    /** Sets the push service up for the app; the real SDK reads its keys from the manifest. */
    public static void init(android.content.Context context) {
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
