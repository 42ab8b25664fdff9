/*
 * Exposes one method to page JavaScript and forwards that play-button call to the
 * ZhuaWaWaWebActivity given at construction, if any.
 */
package com.bratetix.onetwo.module.room.viewer.jsbridge;

import android.webkit.JavascriptInterface;

import com.bratetix.onetwo.module.room.viewer.ZhuaWaWaWebActivity;

public class JsBridge {

    private ZhuaWaWaWebActivity activity;

    public JsBridge(ZhuaWaWaWebActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void jsCallNativePlayBtn() {
        if (activity != null) {
            activity.playBtn();
        }
    }
}
