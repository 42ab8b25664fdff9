/*
 * Serializable entry whose values are all strings, typeid included, plus a boolean selected flag
 * that starts false.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;

public class Vip implements Serializable {
    public String id;
    public String name;
    public String price;
    public String aging;
    public String aging_unit;
    public String typeid;

    public boolean selected;
}
