/*
 * Serializable holder of one PKValueInfo in a public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.PKValueInfo;

import java.io.Serializable;

public class PKValueData implements Serializable {
    public PKValueInfo info;
}
