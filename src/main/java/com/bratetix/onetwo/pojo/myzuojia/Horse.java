/*
 * Serializable entry with int aging, price and need_exp, plus string name, aging_unit and images.
 */
package com.bratetix.onetwo.pojo.myzuojia;

import java.io.Serializable;

public class Horse implements Serializable{
    public String id;
    public String name;
    public int aging;
    public int price;
    public String aging_unit;
    public String images;
    public int need_exp;
}
