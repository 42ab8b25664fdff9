/*
 * Holds the seconds total that HistoryLiveTimeActivity posts over EventBus.
 */
package com.bratetix.onetwo.module.personal.livetime;

import java.io.Serializable;

public class LiveTimeHistoryData implements Serializable{
    public long time;
}
