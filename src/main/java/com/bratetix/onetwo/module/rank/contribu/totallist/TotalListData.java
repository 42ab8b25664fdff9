/*
 * Empty serializable type whose instances are posted as list-refresh events.
 */
package com.bratetix.onetwo.module.rank.contribu.totallist;

import java.io.Serializable;

public class TotalListData implements Serializable {
}
