/*
 * Response whose only own field, data, is a plain string.
 */
package com.bratetix.onetwo.pojo.message;

import com.bratetix.onetwo.pojo.ResponseResult;

public class NoticeUnread extends ResponseResult {
    public String data;
}
