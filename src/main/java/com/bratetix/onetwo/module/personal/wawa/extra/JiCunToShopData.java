/*
 * Serializable carrier for one int tag; the constants 0 and 1 name its expected values.
 */
package com.bratetix.onetwo.module.personal.wawa.extra;

import java.io.Serializable;

public class JiCunToShopData implements Serializable {
    public int tag;
    public static final int MYWAWA = 0;
    public static final int PERSONAL = 1;

    public JiCunToShopData(int tag) {
        this.tag = tag;
    }
}
