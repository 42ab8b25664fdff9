package com.bratetix.onetwo.db.appconfig;

import android.arch.persistence.room.b_2;
import android.arch.persistence.room.h;
import android.arch.persistence.room.q;

import java.io.Serializable;

/**
 * Every field gets a value on construction except id, default_kaibo_title, need_person_verify and
 * the upload settings. Those stay 0 or null until assigned.
 */
@h
public class AppConfig implements Serializable {
    @b_2
    public String announce_price;
    @b_2
    public String balance_name;
    @b_2
    public double chongzhi_bili = 10.0d;
    @b_2
    public String default_kaibo_title;
    @b_2
    public String flymsg_price;
    @q(a = true)
    public int id;
    @b_2
    public String kefu_phone_number;
    @b_2
    public String need_person_verify;
    @b_2
    public String point_name;
    @b_2
    public String quanfu_hongbao_price;
    @b_2
    public String upload_file_aliyun_access_id;
    @b_2
    public String upload_file_aliyun_access_key;
    @b_2
    public String upload_file_aliyun_oss_domain;
    @b_2
    public String upload_file_aliyun_oss_name;
    @b_2
    public String upload_file_api_address;
    @b_2
    public String upload_file_type;

    /**
     * These are the starting values of a new instance. Prices are held as text, not as numbers.
     */
    public AppConfig() {
        this.balance_name = "金币";
        this.point_name = "积分";
        this.kefu_phone_number = "10000";
        this.quanfu_hongbao_price = "100";
        this.flymsg_price = "10";
        this.announce_price = "100";
    }
}
