/*
 * Serializable holder of one GameWinInfo in a public field.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.live.entity.GameWinInfo;

import java.io.Serializable;

public class DaShangData implements Serializable {

    public GameWinInfo info;

}
