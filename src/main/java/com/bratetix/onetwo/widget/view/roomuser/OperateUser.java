/*
 * One queued list operation for RoomUserListRL: a join holds welcomInfo and a leave holds
 * byeUserId. Each constructor sets only one of them and leaves the other null.
 */
package com.bratetix.onetwo.widget.view.roomuser;

import com.bratetix.live.entity.WelcomInfo;

import java.io.Serializable;

public class OperateUser implements Serializable {
    public WelcomInfo welcomInfo;
    public String byeUserId;

    public OperateUser(WelcomInfo welcomInfo) {
        this.welcomInfo = welcomInfo;
    }

    public OperateUser(String byeUserId) {
        this.byeUserId = byeUserId;
    }
}
