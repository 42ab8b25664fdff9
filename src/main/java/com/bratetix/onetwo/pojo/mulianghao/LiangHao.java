/*
 * Serializable entry with int aging and price, plus string aging_unit and haoma.
 */
package com.bratetix.onetwo.pojo.mulianghao;

import java.io.Serializable;

public class LiangHao implements Serializable{
    public String id;
    public int aging;
    public String aging_unit;
    public String haoma;
    public int price;
}
