/*
 * Serializable holder of one flag, end, which is false until set.
 */
package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

public class RoomStatusData implements Serializable {
    public boolean end;
}
