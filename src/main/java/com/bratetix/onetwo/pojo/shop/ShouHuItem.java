/*
 * Serializable entry of id, name, price and validity, all held as strings.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;

public class ShouHuItem implements Serializable {
    public String id;
    public String name;
    public String price;
    public String validity;
}
