/*
 * Response whose data holds a list of this package's RankItem.
 */
package com.bratetix.onetwo.pojo.rank;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class RankListResponse extends ResponseResult {
    public ArrayList<RankItem> data;
}
