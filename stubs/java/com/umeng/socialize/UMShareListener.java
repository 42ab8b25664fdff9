/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves.
 * Only the members the app calls are written.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Hears a share: started, then shared, failed or cancelled.
 */
public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
