/*
 * Serializable gift with a long price and exp, an int need_exp and need_vip, and strings for every
 * other value.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;

public class Gift implements Serializable {
    public String id;
    public String name;
    public long price;
    public long exp;
    public String intr;
    public String icon;
    public String uptime;
    public String giftcateid;
    public String paytype;
    public int need_exp;
    public int need_vip;

    //自定义 属性
    public boolean selected=false;

    /**
     * True only when paytype is exactly "1"; null or any other value gives false.
     */
    public boolean isRmbGift() {
        return "1".equals(paytype);
    }
}
