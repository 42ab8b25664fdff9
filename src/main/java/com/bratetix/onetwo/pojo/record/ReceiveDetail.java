/*
 * Serializable item description of six strings, price included; it has the same shape as
 * SendDetail.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class ReceiveDetail implements Serializable {
    public String id;
    public String name;
    public String type;
    public String icon;
    public String price;
    public String desc;
}
