/*
 * Stand-in for the Tencent X5 WebView SDK (com.tencent.smtt), which no registry serves. It hands
 * on to android.webkit, so pages load in the system WebView. Only the members the app calls are
 * written.
 */
package com.tencent.smtt.sdk;

import android.net.Uri;

/**
 * Hooks on a page's title, progress and file chooser. The defaults do what the WebView would
 * alone.
 */
public class WebChromeClient {

    public void onReceivedTitle(WebView view, String title) {
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }

    /**
     * The page wants files; true when the app will answer through filePathCallback (with null
     * for none).
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        return false;
    }

    /** The older form of the file chooser; by default no file is given. */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String captureType) {
        uploadFile.onReceiveValue(null);
    }

    /** What the page's file input asks for; the app reads none of it. */
    public static class FileChooserParams {

        FileChooserParams() {
        }
    }
}
