/*
 * Settings object delivered inside ConfigResponse: contact and verification fields, currency names
 * and exchange rate, message prices, upload settings, monthly and weekly PayCard offers, a reward
 * amount, and express texts. Apart from the double RMB_XNB and the two PayCard objects, every
 * field is a string, so prices and counts must be parsed before any arithmetic.
 */
package com.bratetix.onetwo.pojo.launcher;

import java.io.Serializable;

public class Config implements Serializable {
    public String phone_number;
    public String person_verify;
    public double RMB_XNB;//人民币兑换比例
    public String money_name;//货币名称
    public String money_name2;//货币名称
    public String flymsg_price;//飞屏消息的价格
    public String quanfu_hongbao_price;//全服红包的价格
    public String room_share_address;
    public String company_name;//公司名称

    public String upload_file_aliyun_access_id;//aliyun上传

    public String upload_file_aliyun_access_key;

    public String upload_file_aliyun_oss_domain;

    public String upload_file_api_address;

    public String upload_file_aliyun_oss_name;

    public String upload_file_type;

    public PayCard pay_month;
    public PayCard pay_week;

    public String kaibo_title;

    public String new_user_reward;//新注册用户赠送金币

    public String announce_price;//公告消息的价格

    public String music_url;//音乐api

    public String zww_express_duihuan_tip;
    public String zww_express_wwcount;
    public String zww_express_money;
    public String zww_express_contact;
    public String zww_express_explain;




}
