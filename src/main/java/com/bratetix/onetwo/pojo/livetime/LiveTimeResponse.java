/*
 * Response whose data holds a list of LiveTimeItem records, null until assigned.
 */
package com.bratetix.onetwo.pojo.livetime;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class LiveTimeResponse extends ResponseResult{
    public ArrayList<LiveTimeItem> data;
}
