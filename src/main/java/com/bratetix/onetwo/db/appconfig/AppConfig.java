/*
 * Room entity holding one set of app configuration values, Serializable so it can be passed around
 * as a whole. The no-arg constructor fills in default labels and prices, so a fresh object already
 * carries usable values, while the upload-related fields start as null.
 */
package com.bratetix.onetwo.db.appconfig;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class AppConfig implements Serializable {
    @ColumnInfo
    public String announce_price;
    @ColumnInfo
    public String balance_name;
    /**
     * The default of 10.0 comes from the field initializer rather than the constructor. Both run
     * for every new instance.
     */
    @ColumnInfo
    public double chongzhi_bili = 10.0d;
    @ColumnInfo
    public String default_kaibo_title;
    @ColumnInfo
    public String flymsg_price;
    /**
     * autoGenerate is set, so an id of 0 lets SQLite assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo
    public String kefu_phone_number;
    @ColumnInfo
    public String need_person_verify;
    @ColumnInfo
    public String point_name;
    @ColumnInfo
    public String quanfu_hongbao_price;
    @ColumnInfo
    public String upload_file_aliyun_access_id;
    @ColumnInfo
    public String upload_file_aliyun_access_key;
    @ColumnInfo
    public String upload_file_aliyun_oss_domain;
    @ColumnInfo
    public String upload_file_aliyun_oss_name;
    @ColumnInfo
    public String upload_file_api_address;
    @ColumnInfo
    public String upload_file_type;

    /**
     * Only these six String fields get defaults here. need_person_verify, default_kaibo_title and
     * the upload fields stay null until they are assigned.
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
