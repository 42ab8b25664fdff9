/*
 * Plain serializable holder for the three string fields of a refusal, null until set.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "wan_jujue": the anchor refused a paid play request.
 */
public class WanRefuseInfo implements Serializable {
    private String msg;
    private String title;
    /**
     * The price is text, like WanApplyInfo's money, so parsing and null checks are left to
     * readers.
     */
    private String money;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }
}
