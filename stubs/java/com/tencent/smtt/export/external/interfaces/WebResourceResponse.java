/*
 * Stand-in for the Tencent X5 WebView SDK (com.tencent.smtt), which no registry serves. It hands
 * on to android.webkit, so pages load in the system WebView. Only the members the app calls are
 * written.
 */
package com.tencent.smtt.export.external.interfaces;

import java.io.InputStream;

/**
 * A response a WebViewClient hands the page in place of the network's.
 */
public class WebResourceResponse extends android.webkit.WebResourceResponse {

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
