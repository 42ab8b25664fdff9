/*
 * Serializable value object whose public int count is set by its constructor.
 */
package com.bratetix.onetwo.module.message.event;

import java.io.Serializable;

/**
 * 描述：显示消息未读数量
 */
public class ShowUnreadEvent implements Serializable{
    public ShowUnreadEvent(int count) {
        this.count = count;
    }

    public int count;
}
