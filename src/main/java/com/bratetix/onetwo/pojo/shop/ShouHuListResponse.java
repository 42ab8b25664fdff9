/*
 * Response result with a flat data list plus two ShouHuType groups, tianshi and jianxi.
 */
package com.bratetix.onetwo.pojo.shop;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class ShouHuListResponse extends ResponseResult {
    public ArrayList<ShouHuItem> data;
    public ShouHuType tianshi;
    public ShouHuType jianxi;
}
