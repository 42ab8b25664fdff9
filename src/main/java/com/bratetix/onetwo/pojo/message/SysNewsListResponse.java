/*
 * Response whose data holds a list of SysNewItem entries.
 */
package com.bratetix.onetwo.pojo.message;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class SysNewsListResponse extends ResponseResult {
    public ArrayList<SysNewItem> data;
}
