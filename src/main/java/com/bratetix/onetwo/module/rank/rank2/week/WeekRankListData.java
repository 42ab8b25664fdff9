/*
 * Empty event posted on EventBus when a weekly ranking request completes.
 */
package com.bratetix.onetwo.module.rank.rank2.week;

import java.io.Serializable;

public class WeekRankListData implements Serializable {
}
