/*
 * Serializable item description of six strings; it has the same shape as ReceiveDetail.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class SendDetail implements Serializable {
    public String id;
    public String name;
    public String type;
    public String icon;
    public String price;
    public String desc;
}
