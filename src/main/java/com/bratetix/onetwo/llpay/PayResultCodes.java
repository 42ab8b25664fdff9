/*
 * String codes for payment results: success, processing, and 2008.
 */
package com.bratetix.onetwo.llpay;

/**
 * 
 * 支付结果集
 * 
 */
public class PayResultCodes {
	/** 响应码列表 */
	public static final String CODE_SUCCESS = "0000"; // 成功
	public static final String CODE_PROCESSING = "PROCESSING"; // 支付处理中
	public static final String CODE_2008 = "2008";

}
