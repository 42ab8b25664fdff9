/*
 * Response with data_hold and data_delivered item lists, plus string flags that the helper methods
 * read by exact text match.
 */
package com.bratetix.onetwo.pojo.wawa.fahuojicun;

import android.text.TextUtils;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class FaJiListResponse extends ResponseResult {
    public ArrayList<FaJiItem> data_hold;
    public ArrayList<FaJiItem> data_delivered;

    public String payed;


    public String baoyou;
    public String pay1;
    public String pay2;
    public String youfei;
    public String reason;

    /**
     * True only for exactly "yes"; a null or empty value gives false.
     */
    public boolean isBaoYou() {
        if (!TextUtils.isEmpty(baoyou)) {
            if ("yes".equals(baoyou)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when payed is exactly "0"; a null value gives false.
     */
    public boolean isNoMoneyUser() {
        if ("0".equals(payed)) {
            return true;
        }
        return false;
    }

    /**
     * True when either pay1 or pay2 is exactly "1".
     */
    public boolean isPayed() {
        if ("1".equals(pay1) || "1".equals(pay2)) {
            return true;
        }
        return false;
    }
}
