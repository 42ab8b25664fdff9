package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * The annotation on CityTable names this class together with its id and CityTable's province_id.
 */
@Entity(tableName = "table_province")
public class ProvinceTable implements Serializable {
    @ColumnInfo
    public String code;
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo
    public String name;
    @ColumnInfo
    public String pinyin;
    @ColumnInfo
    public String provinceid;
}
