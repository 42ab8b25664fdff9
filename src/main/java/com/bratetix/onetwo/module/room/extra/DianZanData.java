package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

/**
 * 收到点赞
 */
public class DianZanData implements Serializable {
}
