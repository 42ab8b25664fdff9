/*
 * Response result whose data field carries a list of BalanceItem options.
 */
package com.bratetix.onetwo.pojo.setting;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class BalanceListResponse extends ResponseResult {
    public ArrayList<BalanceItem> data;

}
