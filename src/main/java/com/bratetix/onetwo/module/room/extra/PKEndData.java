/*
 * Serializable holder of one winner string, null until assigned.
 */
package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

public class PKEndData implements Serializable {
    public String winner;
}
