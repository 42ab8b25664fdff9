package com.bratetix.onetwo.module.home.hot;

import java.io.Serializable;

/**
 * 数据改变
 */
public class ListDataChange implements Serializable {
}
