/*
 * Serializable holder of one channel string, null until assigned.
 */
package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

public class PKStartData implements Serializable {
    public String channel;
}
