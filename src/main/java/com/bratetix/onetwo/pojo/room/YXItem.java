/*
 * Serializable option with an int id, a name, and an ischoose flag kept as a string.
 */
package com.bratetix.onetwo.pojo.room;

import java.io.Serializable;

public class YXItem implements Serializable {
    public int id;
    public String name;
    public String ischoose;
}
