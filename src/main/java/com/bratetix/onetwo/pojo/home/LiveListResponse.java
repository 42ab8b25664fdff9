/*
 * Reply whose data holds the list of LiveItem rooms.
 */
package com.bratetix.onetwo.pojo.home;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class LiveListResponse extends ResponseResult {
    public ArrayList<LiveItem> data;
}
