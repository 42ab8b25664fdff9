/*
 * Response whose data field holds one LiveTimeItem, unlike LiveTimeResponse's list.
 */
package com.bratetix.onetwo.pojo.livetime;

import com.bratetix.onetwo.pojo.ResponseResult;

public class LiveTimeHistoryResponse extends ResponseResult {
    public LiveTimeItem data;
}
