/*
 * Serializable holder carrying a single unread count integer.
 */
package com.bratetix.onetwo.module.room;

import java.io.Serializable;

public class UnreadCount implements Serializable {
    public int count;

    public UnreadCount(int count) {
        this.count = count;
    }
}
