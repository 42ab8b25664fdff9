/*
 * Public-field record: id, level, two image resource ids, a name and a text.
 */
package com.bratetix.onetwo.module.guizu;

import java.io.Serializable;

public class TeQuan implements Serializable {
    public int id;
    public int level;
    public int imgResId1;
    public int imgResId2;
    public String name;
    public String txt;
}
