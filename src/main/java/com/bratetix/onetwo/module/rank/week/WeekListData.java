/*
 * Empty serializable type with no fields; only its type carries meaning.
 */
package com.bratetix.onetwo.module.rank.week;

import java.io.Serializable;

public class WeekListData implements Serializable {
}
