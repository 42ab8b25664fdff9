/*
 * Serializable holder of one ShangMaiInfo in a public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.ShangMaiInfo;

import java.io.Serializable;

/**
 * 上麦时通知房间
 */
public class ShangMaiData implements Serializable {

    public ShangMaiInfo info;
}
