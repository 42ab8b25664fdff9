/*
 * Serializable holder of one WanRefuseInfo, set directly through its public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.WanRefuseInfo;

import java.io.Serializable;

/**
 * 我 收到拒绝连麦的消息
 */
public class WanRefuseData implements Serializable {

    public WanRefuseInfo info;
}
