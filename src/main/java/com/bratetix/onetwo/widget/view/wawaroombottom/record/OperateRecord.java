/*
 * Queued room-list operation that holds either a welcome, which adds a user, or the id of a user
 * to remove; each constructor sets only one of the two fields.
 */
package com.bratetix.onetwo.widget.view.wawaroombottom.record;

import com.bratetix.live.entity.WelcomInfo;

import java.io.Serializable;

public class OperateRecord implements Serializable {
    public WelcomInfo welcomInfo;
    public String byeUserId;

    public OperateRecord(WelcomInfo welcomInfo) {
        this.welcomInfo = welcomInfo;
    }

    public OperateRecord( String byeUserId) {
        this.byeUserId = byeUserId;
    }
}
