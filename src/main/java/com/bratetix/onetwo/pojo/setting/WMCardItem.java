/*
 * Serializable card offer in which rmb, balance, day, intr and both extra fields all arrive as
 * strings, not numbers.
 */
package com.bratetix.onetwo.pojo.setting;

import java.io.Serializable;

public class WMCardItem implements Serializable {
    public String name;
    public String rmb;
    public String balance;
    public String day;
    public String intr;
    public String extra_ed;
    public String extra_total;
}
