/*
 * Response with withdrawal figures as strings, a nested gift record, and three int fields:
 * JF_TIXIAN, XNB_TI_MIN and XNB_TI_MAX.
 */
package com.bratetix.onetwo.pojo.shouyi;

import com.bratetix.onetwo.pojo.ResponseResult;

public class WithDrawInfoResponse extends ResponseResult {
    public String count;
    public String last_tixian_count1;
    public String remain;
    public String tax_rate;
    public GiftInfo giftinfo;
    public int JF_TIXIAN;
    public String tixian_money;
    public String tixian_gift_count1;
    public int XNB_TI_MIN;
    public int XNB_TI_MAX;
}
