/*
 * Response result that holds two WMCardItem objects, week and month, rather than a list.
 */
package com.bratetix.onetwo.pojo.setting;

import com.bratetix.onetwo.pojo.ResponseResult;

public class WMCardResponse extends ResponseResult {
    public WMCardItem week;
    public WMCardItem month;
}
