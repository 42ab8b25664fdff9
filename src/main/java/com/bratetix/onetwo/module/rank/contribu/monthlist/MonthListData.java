package com.bratetix.onetwo.module.rank.contribu.monthlist;

import java.io.Serializable;

/**
 * 贡献列表
 */
public class MonthListData implements Serializable {
}
