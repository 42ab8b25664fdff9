/*
 * Serializable entry with time, name, intro, image, id and point, all stored as strings.
 */
package com.bratetix.onetwo.pojo.wawa.fahuojicun;

import java.io.Serializable;

public class FaJiItem implements Serializable {
    public String time;
    public String intro;
    public String name;
    public String img;
    public String id;
    public String point;

}
