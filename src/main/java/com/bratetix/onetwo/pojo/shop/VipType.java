/*
 * Serializable group that pairs an id and an intr with its own list of Vip entries.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;
import java.util.ArrayList;

public class VipType implements Serializable {
    public String id;
    public String intr;
    public ArrayList<Vip> data;
}
