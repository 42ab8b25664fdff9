package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.b_2;
import android.arch.persistence.room.k;
import android.arch.persistence.room.m;
import android.arch.persistence.room.q;

import java.io.Serializable;

/**
 * province_id is the column CityDao.getByProvinceId filters on. It is bound as given on insert, so
 * an unset value is stored as 0.
 */
@android.arch.persistence.room.h(a = "table_city", b = @m(a = "province_id"), e = @k(a = ProvinceTable.class, b = "id", c = "province_id", d = 5))
public class CityTable implements Serializable {
    @b_2
    public String cityid;
    @b_2
    public String code;
    @q(a = true)
    public long id;
    @b_2
    public String name;
    @b_2
    public long province_id;
    @b_2
    public String province_name;
}
