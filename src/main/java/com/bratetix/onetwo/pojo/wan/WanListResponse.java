/*
 * Response wrapper whose data field holds the list of WanItem entries.
 */
package com.bratetix.onetwo.pojo.wan;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class WanListResponse extends ResponseResult {
    public ArrayList<WanItem> data;

}
