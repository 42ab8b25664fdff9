package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

/**
 * pause and manual default to false, and txt defaults to null.
 */
public class VideoStatusData implements Serializable {
    public boolean pause;
    public boolean manual;
    public String txt;
}
