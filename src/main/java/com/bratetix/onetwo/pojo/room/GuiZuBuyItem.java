/*
 * Serializable item with an int level; its other values, isusing included, are kept as strings.
 */
package com.bratetix.onetwo.pojo.room;

import java.io.Serializable;

public class GuiZuBuyItem implements Serializable {
    public String id;
    public String intr;//描述信息
    public int level;
    public String xufei;
    public String shouyue;
    public String isusing;
}
