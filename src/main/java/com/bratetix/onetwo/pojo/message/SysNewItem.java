/*
 * Serializable news entry of strings whose getStrdate falls back to another value when strdate is
 * blank.
 */
package com.bratetix.onetwo.pojo.message;

import android.text.TextUtils;

import java.io.Serializable;

import lib.util.DateUtils;

public class SysNewItem implements Serializable {
    public String id;//新闻ID
    public String title;//新闻标题
    public String num;//阅读数量
    public String pic;//图片地址
    public String http_address;//网页跳转地址
    public String date;//具体时间
    public String strdate;//时间差

    /**
     * Null or "" falls back to DateUtils.formatNow, which is recomputed on every call because
     * nothing is stored; " " is returned unchanged.
     */
    public String getStrdate() {
        if (TextUtils.isEmpty(strdate)) {
            return DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        }
        return strdate;
    }
}
