/*
 * Level tier with name, image, type, and min and max bounds, all kept as strings.
 */
package com.bratetix.onetwo.pojo.launcher;

import java.io.Serializable;

public class Level implements Serializable {
    public String id;
    public String level;
    public String name;
    public String img;
    public String min;
    public String max;
    public String type;
}
