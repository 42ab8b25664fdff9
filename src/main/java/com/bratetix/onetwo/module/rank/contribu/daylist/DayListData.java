/*
 * Empty event type whose posts make each registered day list redraw.
 */
package com.bratetix.onetwo.module.rank.contribu.daylist;

import java.io.Serializable;

public class DayListData implements Serializable {

}
