package com.bratetix.onetwo.module.room.guanli.admin;

import java.io.Serializable;

/**
 * 管理员列表加载结束后通过 EventBus 发送的事件
 */

public class AdminListData implements Serializable {
}
