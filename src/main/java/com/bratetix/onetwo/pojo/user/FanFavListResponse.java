/*
 * Response wrapper whose data field holds the list of user-pair records.
 */
package com.bratetix.onetwo.pojo.user;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class FanFavListResponse extends ResponseResult
{
    public ArrayList<FanFavItem> data;
}
