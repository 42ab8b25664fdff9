/*
 * Event carrying one picture's load status, which is one of the three constants, and its
 * percentage progress.
 */
package com.bratetix.onetwo.widget.activity.largepic;

import java.io.Serializable;

public class PicLoadEvent implements Serializable {

    public static final int READY = 1;
    public static final int EXCEPTION = 2;
    public static final int LOADING = 3;
    public PicItem picItem;
    public int status;
    public int progress;

}
