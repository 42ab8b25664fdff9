/*
 * Response whose data holds a list of WithDrawRecordItem entries.
 */
package com.bratetix.onetwo.pojo.record;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class WithDrawRecordResponse extends ResponseResult {
    public ArrayList<WithDrawRecordItem> data;
}
