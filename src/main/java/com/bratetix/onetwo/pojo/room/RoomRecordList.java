/*
 * Holds a num string next to a list of RoomRecord entries; nothing here ties num to the size of
 * the list.
 */
package com.bratetix.onetwo.pojo.room;

import java.io.Serializable;
import java.util.ArrayList;

public class RoomRecordList implements Serializable {
    public String num;
    public ArrayList<RoomRecord> user;
}
