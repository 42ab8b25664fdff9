/*
 * Serializable row holder with three podium slots and one single-entry slot, each a RankItem.
 */
package com.bratetix.onetwo.module.rank.rank2;

import com.bratetix.onetwo.pojo.rank.rank2.RankItem;

import java.io.Serializable;

public class RankListFixItem implements Serializable {

    public RankItem top1Item;
    public RankItem top2Item;
    public RankItem top3Item;

    public RankItem normalItem;
}
