/*
 * Response result whose data field carries a list of YXItem options.
 */
package com.bratetix.onetwo.pojo.room;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class ZhuboYXResponse extends ResponseResult {
    public ArrayList<YXItem> data;
}
