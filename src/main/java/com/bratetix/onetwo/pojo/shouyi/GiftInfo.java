/*
 * Serializable gift record in which every field, price and type included, is a string, so callers
 * parse values themselves.
 */
package com.bratetix.onetwo.pojo.shouyi;

import java.io.Serializable;

public class GiftInfo implements Serializable {

    public String giftid;
    public String giftname;
    public String gifttype;
    public String giftprice;
    public String isphone;
    public String giftimage;
    public String intr;
    public String giftcateid;
    public String giftflash;
}
