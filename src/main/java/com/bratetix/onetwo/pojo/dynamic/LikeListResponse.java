/*
 * Like list reply: the count as a string in number, and the entries under likepeople.
 */
package com.bratetix.onetwo.pojo.dynamic;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class LikeListResponse extends ResponseResult {
    public String number;
    public ArrayList<LikeItem> likepeople;

}
