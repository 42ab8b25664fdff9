package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

/**
 * 接到下麦命令
 */
public class XiaMaiData implements Serializable {
}
