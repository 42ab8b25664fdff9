/*
 * Serializable holder of one KickOutInfo in a public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.KickOutInfo;

import java.io.Serializable;

/**
 * 收到提出直播间的 情况
 */
public class KickOutData implements Serializable {

    public KickOutInfo info;

}
