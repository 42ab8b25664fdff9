/*
 * Game listing entry with icon, name, address, room and size fields; only online is an int, while
 * counts and heights arrive as strings.
 */
package com.bratetix.onetwo.pojo.game;

import java.io.Serializable;

public class GameItem implements Serializable {
    public String icon;
    public String name;
    public String http_address;
    public String roomnumber;
    public int online;
    public String room_count;
    public String gameid;
    public String height;
    public String touch_height;
    public String browser_url;
    public String full;
    public String imgbig;
}
