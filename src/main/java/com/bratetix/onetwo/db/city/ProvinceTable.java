package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.b_2;
import android.arch.persistence.room.q;

import java.io.Serializable;

/**
 * The annotation on CityTable names this class together with its id and CityTable's province_id.
 */
@android.arch.persistence.room.h(a = "table_province")
public class ProvinceTable implements Serializable {
    @b_2
    public String code;
    @q(a = true)
    public long id;
    @b_2
    public String name;
    @b_2
    public String pinyin;
    @b_2
    public String provinceid;
}
