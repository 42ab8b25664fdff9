/*
 * Response with six string fields, from seller_email and partner to orderid and info_order.
 */
package com.bratetix.onetwo.pojo.pay;

import com.bratetix.onetwo.pojo.ResponseResult;

public class AliPayResponse extends ResponseResult {
    public String seller_email;
    public String partner;
    public String private_key;
    public String notify_url;
    public String orderid;
    public String info_order;
}
