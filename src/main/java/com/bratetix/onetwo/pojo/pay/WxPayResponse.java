package com.bratetix.onetwo.pojo.pay;

import com.bratetix.onetwo.pojo.ResponseResult;
import com.google.gson.annotations.SerializedName;

/**
 * The WeChat prepay order; the payment fields sit at the top level, not wrapped in a data object.
 */
public class WxPayResponse extends ResponseResult {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    @SerializedName("package")
    public String packageValue;
    public String sign;
}
