/*
 * Serializable item that keeps every value as a string, even price and need_exp, except
 * isfirstcolumn, isInVisible and p_position, which start as false, false and 0.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;

public class HorseItem implements Serializable {
    public String id;
    public String name;
    public String images;
    public String price;
    public String need_exp;
    public String type;
    public String aging;
    public String aging_unit;
    public String uptime;
    public String typeid;
    public String typename;
    public String typeimages;
    public boolean isfirstcolumn;
    public boolean isInVisible;
    public int p_position;
}
