/*
 * Serializable group with id, name, type and images strings and its own list of HorseItem entries.
 */
package com.bratetix.onetwo.pojo.shop;

import java.io.Serializable;
import java.util.ArrayList;

public class HorseGroup implements Serializable {
    public String id;
    public String name;
    public String type;
    public String images;
    public ArrayList<HorseItem> horses;
}
