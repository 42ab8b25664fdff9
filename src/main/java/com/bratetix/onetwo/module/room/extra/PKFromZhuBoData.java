/*
 * Serializable holder of one PKApplyInfo in a public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.PKApplyInfo;

import java.io.Serializable;

public class PKFromZhuBoData implements Serializable {
    public PKApplyInfo info;
}
