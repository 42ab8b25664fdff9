/*
 * Serializable category with int startindex and endindex values and a selected flag that starts
 * false.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;

public class GiftCateItem implements Serializable {
    public String giftcateid;
    public String catename;
    public int startindex;
    public int endindex;

    public boolean selected;
}
