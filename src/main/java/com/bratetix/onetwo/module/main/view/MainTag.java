/*
 * Integer tab ids read by the bottom views' selectTab and currentTab; an instance wraps one id as
 * a serializable value.
 */
package com.bratetix.onetwo.module.main.view;

import java.io.Serializable;

public class MainTag implements Serializable {
    public static final int HOME = 0;
    public static final int FOUND = 1;
    public static final int SHOP = 2;
    public static final int PERSONAL = 3;
    public static final int GAME = 4;
    public static final int RANK = 5;//排行榜

    public MainTag(int tag) {
        this.tag = tag;
    }

    public int tag;
}
