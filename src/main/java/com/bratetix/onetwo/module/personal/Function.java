/*
 * Serializable entry pairing an int tag, a display name and an int icon; fifteen TAG constants,
 * numbered 0 to 14, supply the tag values.
 */
package com.bratetix.onetwo.module.personal;

import java.io.Serializable;

public class Function implements Serializable {

    public static final int TAG_WDFB = 0;
    public static final int TAG_WDTG = 1;
    public static final int TAG_WDSY = 2;
    public static final int TAG_WDJB = 3;
    public static final int TAG_WDDJ = 4;
    public static final int TAG_WDLH = 5;
    public static final int TAG_WDZJ = 6;
    public static final int TAG_WDRW = 7;
    public static final int TAG_WDQD = 8;
    public static final int TAG_ZBSC = 9;
    public static final int TAG_SFRZ = 10;
    public static final int TAG_DRRZ = 11;
    public static final int TAG_WTFK = 12;
    public static final int TAG_XSBZ = 13;
    public static final int TAG_SHDZ = 14;

    /**
     * The constructor stores any int here without checking it against the TAG constants.
     */
    public int tag;
    public String name;
    public int icon;

    public Function(int tag, String name, int icon) {
        this.tag = tag;
        this.name = name;
        this.icon = icon;
    }
}
