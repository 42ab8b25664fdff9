/*
 * Response whose data field holds a list of NoticeItem entries.
 */
package com.bratetix.onetwo.pojo.message;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class NoticeListResponse extends ResponseResult {
    public ArrayList<NoticeItem> data;
}
