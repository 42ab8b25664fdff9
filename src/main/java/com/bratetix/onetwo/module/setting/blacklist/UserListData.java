package com.bratetix.onetwo.module.setting.blacklist;

import java.io.Serializable;

/**
 * 用户列表数据
 */

public class UserListData implements Serializable {
}
