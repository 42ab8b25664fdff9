/*
 * Serializable group that pairs an intr string with its own list of ShouHuItem entries.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;
import java.util.ArrayList;

public class ShouHuType implements Serializable {
    public String intr;
    public ArrayList<ShouHuItem> data;
}
