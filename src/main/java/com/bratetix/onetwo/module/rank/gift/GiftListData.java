/*
 * Field-less event object that GiftRankFragment posts to signal that its ranking list changed.
 */
package com.bratetix.onetwo.module.rank.gift;

import java.io.Serializable;

public class GiftListData implements Serializable {
}
