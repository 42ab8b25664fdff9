/*
 * Response keeping its SendRecordItem list in items, plus a bullet_count string.
 */
package com.bratetix.onetwo.pojo.record;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class SendGiftRecordResponse extends ResponseResult {
    public ArrayList<SendRecordItem> items;
    public String bullet_count;
}
