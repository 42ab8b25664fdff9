/*
 * Actions the update dialog reports: open the web page, download, or cancel.
 */
package com.bratetix.onetwo.module.launcher;

public interface UpdateTipCallback {
    void onOpenWeb();

    void onDownload();

    void onCancel();
}
