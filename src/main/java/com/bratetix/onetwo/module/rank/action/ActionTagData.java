/*
 * A marker event with no fields; posting it tells ActionRankFragment that the tag fetch has
 * finished.
 */
package com.bratetix.onetwo.module.rank.action;

import java.io.Serializable;

public class ActionTagData implements Serializable {
}
