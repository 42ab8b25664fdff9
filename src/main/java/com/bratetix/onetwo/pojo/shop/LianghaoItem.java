/*
 * Serializable entry made of haoma, price, and aging with its unit, all as strings.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;

public class LianghaoItem implements Serializable {
    public String id;
    public String haoma;
    public String price;
    public String aging;
    public String aging_unit;
}
