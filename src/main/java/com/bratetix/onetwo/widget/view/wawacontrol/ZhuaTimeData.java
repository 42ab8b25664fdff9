/*
 * Mutable tick payload holding the remaining count and whether counting has stopped.
 */
package com.bratetix.onetwo.widget.view.wawacontrol;

import java.io.Serializable;

public class ZhuaTimeData implements Serializable {
    public static final int STATUS_ING = 0;
    public static final int STATUS_STOP = 1;
    public int time;
    public int status;
}
