/*
 * Field-less event object that GiftRankFragment posts when a gift tag request finishes.
 */
package com.bratetix.onetwo.module.rank.gift;

import java.io.Serializable;

public class GiftTagData implements Serializable {
}
