/*
 * Reply whose data holds the list of CommentItem records.
 */
package com.bratetix.onetwo.pojo.dynamic;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class CommentListResponse extends ResponseResult {

    public ArrayList<CommentItem> data;
}
