/*
 * Serializable record pairing a time string with a tag set to START, END or NOTIFY.
 */
package com.bratetix.onetwo.widget.view.roomgift;

import java.io.Serializable;

public class TimeData implements Serializable {
    public static final int START = 0;
    public static final int END = 1;
    public static final int NOTIFY = 2;
    public String time;
    public int tag;
}
