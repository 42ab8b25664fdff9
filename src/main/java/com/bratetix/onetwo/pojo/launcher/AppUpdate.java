/*
 * Update check reply with version, a second version_must field, and the download links.
 */
package com.bratetix.onetwo.pojo.launcher;

import android.text.TextUtils;

import com.bratetix.onetwo.pojo.ResponseResult;

public class AppUpdate extends ResponseResult {

    public String version;
    public String version_must;
    public String url;//安卓下载的url
    public String weburl;//web模式下，安卓的下载连接

    /**
     * Uses url when weburl is null or empty, and writes the choice back into weburl so later calls
     * return it directly.
     */
    public String getWebUrl() {
        if (TextUtils.isEmpty(weburl)) {
            weburl = url;
        }
        return weburl;
    }
}
