/*
 * Serializable event carrying one int tag, with SEARCH_TO_HOME (0) and HOME_TO_SHOP (1) as its
 * named values.
 */
package com.bratetix.onetwo.module.user.search;

import java.io.Serializable;

public class SearchToVipEvent implements Serializable {
    public int tag;
    public static final int SEARCH_TO_HOME = 0;
    public static final int HOME_TO_SHOP = 1;

    public SearchToVipEvent(int tag) {
        this.tag = tag;
    }


}
