/*
 * Response carrying a point breakdown as strings, with a total beside the individual components.
 */
package com.bratetix.onetwo.pojo.shouyi;

import com.bratetix.onetwo.pojo.ResponseResult;

public class PointDetailResponse extends ResponseResult {
    public String total;
    public String xingtan_chongzhi;//充值
    public String xingtan_tixian;//提现
    public String taifei;//抬费
    public String gailv;//概率
    public String choushui;
}
