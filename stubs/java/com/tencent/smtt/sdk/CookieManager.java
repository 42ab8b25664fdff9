/*
 * Stand-in for the Tencent X5 WebView SDK (com.tencent.smtt), which no registry serves. It hands
 * on to android.webkit, so pages load in the system WebView. Only the members the app calls are
 * written.
 */
package com.tencent.smtt.sdk;

/**
 * The cookies of all web views, kept by the system's cookie manager.
 */
public class CookieManager {

    private static final CookieManager INSTANCE = new CookieManager();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public void removeAllCookie() {
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }
}
