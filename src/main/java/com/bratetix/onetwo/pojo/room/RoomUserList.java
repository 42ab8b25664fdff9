/*
 * Holds a num string next to a list of RoomUser entries; nothing here ties num to the size of the
 * list.
 */
package com.bratetix.onetwo.pojo.room;

import com.bratetix.onetwo.widget.view.roomuser.RoomUser;

import java.io.Serializable;
import java.util.ArrayList;

public class RoomUserList implements Serializable {
    public String num;
    public ArrayList<RoomUser> user;
}
