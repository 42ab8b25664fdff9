/*
 * Stand-in for the Tencent X5 WebView SDK (com.tencent.smtt), which no registry serves. It hands
 * on to android.webkit, so pages load in the system WebView. Only the members the app calls are
 * written.
 */
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * Hooks on a WebView's loading. The defaults let the WebView load as it would.
 */
public class WebViewClient {

    /** True when the app handled the url and the WebView should not load it. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /** A response to use instead of the network's, or null to load it normally. */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
