package com.bratetix.onetwo.module.personal.livetime;

import java.io.Serializable;

/**
 * todaySeconds holds today's total seconds and totalSeconds the all-time total.
 */
public class LiveTimeData implements Serializable{
    public long todaySeconds;
    public long totalSeconds;
}
