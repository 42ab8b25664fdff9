package com.bratetix.onetwo.module.home.city;

import java.io.Serializable;

/**
 * 列表数据发送 广播
 */
public class ListDataChange implements Serializable {
}
