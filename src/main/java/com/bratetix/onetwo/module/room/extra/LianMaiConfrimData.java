/*
 * Serializable holder of one LianMaiRequestInfo in a public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.LianMaiRequestInfo;

import java.io.Serializable;

public class LianMaiConfrimData implements Serializable {
    public LianMaiRequestInfo info;
}
