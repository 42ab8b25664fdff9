/*
 * Response result with VipType groups in type and a flat list of Vip entries in data.
 */
package com.bratetix.onetwo.pojo.shop;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class VipListResponse extends ResponseResult {
    public ArrayList<VipType> type;
    public ArrayList<Vip> data;
}
