/*
 * Event that carries an int tag naming a navigation step between screens; the tag is one of the
 * two constants below.
 */
package com.bratetix.onetwo.module.personal.zuojia;

import java.io.Serializable;

public class MyZuoJiaToZuoJiaEvent implements Serializable {
    public int tag;
    public static final int MYZUOJIA_TO_PERSONAL = 0;// 从坐骑页面到个人主页
    public static final int PERSONAL_TO_SHOP = 1;// 个人主页到商店

    public MyZuoJiaToZuoJiaEvent(int tag) {
        this.tag = tag;
    }
}
