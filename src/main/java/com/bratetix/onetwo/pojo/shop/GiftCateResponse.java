/*
 * Response result whose data field carries a list of GiftCateItem entries.
 */
package com.bratetix.onetwo.pojo.shop;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class GiftCateResponse extends ResponseResult {
    public ArrayList<GiftCateItem> data;
}
