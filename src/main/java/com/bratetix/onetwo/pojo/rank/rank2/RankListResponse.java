/*
 * Response holding three rank2.RankItem lists, week, month and day, instead of a data field.
 */
package com.bratetix.onetwo.pojo.rank.rank2;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class RankListResponse extends ResponseResult {
    public ArrayList<RankItem> week;
    public ArrayList<RankItem> month;
    public ArrayList<RankItem> day;
}
