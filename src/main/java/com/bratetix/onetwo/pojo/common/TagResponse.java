/*
 * Reply whose data holds the list of TagItem entries.
 */
package com.bratetix.onetwo.pojo.common;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class TagResponse extends ResponseResult {
    public ArrayList<TagItem> data;
}
