/*
 * Empty event posted on EventBus when a daily ranking request completes.
 */
package com.bratetix.onetwo.module.rank.rank2.day;

import java.io.Serializable;

public class DayRankListData implements Serializable {
}
