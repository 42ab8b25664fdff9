/*
 * Card offer held by Config.pay_month and pay_week; every field is a string, so amounts need
 * parsing.
 */
package com.bratetix.onetwo.pojo.launcher;

import java.io.Serializable;

public class PayCard implements Serializable{
    public String day_add;
    public String name;
    public String day_sum;
    public String money;
    public String type;
    public String sum;
    public String give;
    public String intr;
}
