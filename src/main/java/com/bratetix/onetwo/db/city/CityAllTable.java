package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * A 0 id is inserted as NULL by CityAllDao_Impl, so SQLite assigns the id.
 */
@Entity(tableName = "table_city_all")
public class CityAllTable implements Serializable {
    @ColumnInfo
    public String cityid;
    @ColumnInfo
    public String code;
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo
    public String name;
    @ColumnInfo
    public String pinyin;
}
