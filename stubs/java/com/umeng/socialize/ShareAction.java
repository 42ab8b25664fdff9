/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves.
 * Only the members the app calls are written.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * One share: the platform, the page and the listener, then share(). The stand-in's share service
 * takes every page: the listener hears onStart at once and onResult on the main looper, as it
 * would on coming back from the platform's app.
 */
public class ShareAction {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA platform;
    private UMWeb media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (listener == null) {
            return;
        }
        final SHARE_MEDIA target = platform;
        final UMShareListener callback = listener;
        callback.onStart(target);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null || media == null) {
                    callback.onError(target, new IllegalArgumentException("no platform or nothing to share"));
                } else {
                    callback.onResult(target);
                }
            }
        });
    }
}
