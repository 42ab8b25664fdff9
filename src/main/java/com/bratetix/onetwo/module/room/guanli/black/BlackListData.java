package com.bratetix.onetwo.module.room.guanli.black;

import java.io.Serializable;

/**
 * 黑名单列表的数据变化事件
 */

public class BlackListData implements Serializable {
}
