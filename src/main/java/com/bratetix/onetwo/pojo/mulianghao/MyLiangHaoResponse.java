/*
 * Response whose data holds a list of MyLiangHaoItem entries.
 */
package com.bratetix.onetwo.pojo.mulianghao;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class MyLiangHaoResponse extends ResponseResult {
    public ArrayList<MyLiangHaoItem> data;
}
