package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

/**
 * pause and mumal default to false, and txt defaults to null.
 */
public class VideoStatusData implements Serializable {
    public boolean pause;
    public boolean mumal;
    public String txt;
}
