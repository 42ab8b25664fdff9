/*
 * Carries the same fourteen string fields as PayOrder, read back one by one through getters, and
 * adds no behaviour beyond ResponseResult. With no setters, its values can arrive only through
 * reflection-based parsing of the response.
 */
package com.bratetix.onetwo.pojo.pay;

import com.bratetix.onetwo.pojo.ResponseResult;

/**
 * The signed LianLian pay order that the server makes for a recharge.
 */
public class LLPayResponse extends ResponseResult {
    /**
     * A getter returns null when the response lacks that key. No value is checked here, so a
     * caller has to test the status and each value before use.
     */
    private String app_request;
    private String busi_partner;
    private String dt_order;
    private String no_order;
    private String info_order;
    private String name_goods;
    private String notify_url;
    private String sign_type;
    private String valid_order;
    private String user_id;
    private String money_order;
    private String risk_item;
    private String oid_partner;
    private String sign;

    public String getApp_request() {
        return app_request;
    }

    public String getBusi_partner() {
        return busi_partner;
    }

    public String getDt_order() {
        return dt_order;
    }

    public String getNo_order() {
        return no_order;
    }

    public String getInfo_order() {
        return info_order;
    }

    public String getName_goods() {
        return name_goods;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getSign_type() {
        return sign_type;
    }

    public String getValid_order() {
        return valid_order;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getMoney_order() {
        return money_order;
    }

    public String getRisk_item() {
        return risk_item;
    }

    public String getOid_partner() {
        return oid_partner;
    }

    public String getSign() {
        return sign;
    }
}
