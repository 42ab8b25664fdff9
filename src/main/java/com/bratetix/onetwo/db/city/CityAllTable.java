package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.b_2;
import android.arch.persistence.room.q;

import java.io.Serializable;

/**
 * A 0 id is inserted as NULL by CityAllDao_Impl, so SQLite assigns the id.
 */
@android.arch.persistence.room.h(a = "table_city_all")
public class CityAllTable implements Serializable {
    @b_2
    public String cityid;
    @b_2
    public String code;
    @q(a = true)
    public long id;
    @b_2
    public String name;
    @b_2
    public String pinyin;
}
