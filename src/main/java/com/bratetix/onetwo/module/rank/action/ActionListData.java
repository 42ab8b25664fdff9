/*
 * A marker event with no fields; posting it makes ActionRankFragment redraw its ranking list.
 */
package com.bratetix.onetwo.module.rank.action;

import java.io.Serializable;

public class ActionListData implements Serializable {
}
