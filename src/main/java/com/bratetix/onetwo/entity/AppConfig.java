/*
 * Holds app-wide settings as public fields. Several start with defaults that stay in effect until
 * a caller overwrites them, and Serializable lets an instance be passed through Java
 * serialization.
 */
package com.bratetix.onetwo.entity;

import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.pojo.launcher.PayCard;

import java.io.Serializable;

public class AppConfig implements Serializable {
    /**
     * Defaults to an empty string rather than null, so it can be used directly before any value is
     * assigned.
     */
    public String emptyText="";
    /**
     * Numeric defaults of 10 and 0.1 apply until overwritten. Several price-like settings below
     * are Strings, so a caller has to parse them itself.
     */
    public double chongzhi_bili=10;
    public float duihuan_bili=0.1f;
    public String balance_name="金币";
    public String point_name="积分";
    public String kefu_phone_number="10000";
    public String quanfu_hongbao_price="100";
    public String flymsg_price="10";
    public String announce_price="100";
    public String upload_file_api_address;
    public String upload_file_type;
    public String upload_file_aliyun_oss_domain;
    public String upload_file_aliyun_oss_name;
    public String upload_file_aliyun_access_id;
    public String upload_file_aliyun_access_key;
    /**
     * Takes the ApiEndpoints.H5_URL value at the moment the object is constructed.
     */
    public String room_share_address= ApiEndpoints.H5_URL;
    public String room_share_name;
    public String room_share_des;
    public String music_url;
    public boolean need_person_verify;
    /**
     * These stay null unless set, and nothing here supplies a default.
     */
    public PayCard pay_week;
    public PayCard pay_month;
    public String company_name;
    public String zww_express_explain;
    public String zww_express_contact;
    public String zww_express_money;
    public String zww_express_duihuan_tip;
    public String default_kaibo_title;
    public int zww_express_wwcount;
    public String new_user_reward;//新用户福利
    /**
     * The channel code from the manifest meta-data APP_U ("U_xxx" gives "xxx"), sent as "u".
     */
    public String U;
}
