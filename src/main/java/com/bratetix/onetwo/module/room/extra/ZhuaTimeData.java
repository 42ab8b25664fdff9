/*
 * Holds a time and a status; status defaults to 0, which is STATUS_ING.
 */
package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

public class ZhuaTimeData implements Serializable {
    public static final int STATUS_ING = 0;
    public static final int STATUS_STOP = 1;

    public int time;
    public int status;
}
