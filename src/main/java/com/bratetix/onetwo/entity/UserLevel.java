/*
 * Holds one level entry's image, bounds, name and ids, all as Strings.
 */
package com.bratetix.onetwo.entity;

import java.io.Serializable;

public class UserLevel implements Serializable {
    public String img;
    public String level;
    public String max;
    public String min;
    public String name;
    public String id;
    public String type;
}
