/*
 * Response result whose data field carries a list of LianghaoItem entries.
 */
package com.bratetix.onetwo.pojo.shop;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class LianghaoListResponse extends ResponseResult {
    public ArrayList<LianghaoItem> data;
}
