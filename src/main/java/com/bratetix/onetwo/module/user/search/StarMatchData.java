/*
 * Serializable holder for the auto-matched sign index posted over EventBus.
 */
package com.bratetix.onetwo.module.user.search;

import java.io.Serializable;

public class StarMatchData implements Serializable{
    public int index;
}
