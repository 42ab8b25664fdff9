/*
 * Response wrapper whose data field holds the list of item entries.
 */
package com.bratetix.onetwo.pojo.shop.wawa;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class WaWaShopListResponse extends ResponseResult
{
    public ArrayList<WaWaItem> data;
}
