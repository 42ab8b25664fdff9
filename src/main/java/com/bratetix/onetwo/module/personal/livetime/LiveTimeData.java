package com.bratetix.onetwo.module.personal.livetime;

import java.io.Serializable;

/**
 * time1 holds today's total seconds and time2 the all-time total.
 */
public class LiveTimeData implements Serializable{
    public long time1;
    public long time2;
}
