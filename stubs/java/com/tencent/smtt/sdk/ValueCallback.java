/*
 * Stand-in for the Tencent X5 WebView SDK (com.tencent.smtt), which no registry serves. It hands
 * on to android.webkit, so pages load in the system WebView. Only the members the app calls are
 * written.
 */
package com.tencent.smtt.sdk;

/**
 * Receives a value later, e.g. the files a page's chooser asked for.
 */
public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
