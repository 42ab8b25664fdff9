/*
 * Serializable charge record holding amounts, payment fields and times as strings, with only
 * status typed as an int.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class ChargeRecordItem implements Serializable{
    public String balanceadd;
    public String created_at;
    public String pay_trade_no;
    public String pay_platform;
    public String amount;
    public String pay_type;
    public String remark;
    public int status;//0-待支付，1-已支付
}
