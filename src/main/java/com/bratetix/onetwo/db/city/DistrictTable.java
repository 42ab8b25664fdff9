package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.b_2;
import android.arch.persistence.room.k;
import android.arch.persistence.room.m;
import android.arch.persistence.room.q;

import java.io.Serializable;

/**
 * city_id is the column DistrictDao.getByCityId filters on. It is bound as given on insert, so an
 * unset value is stored as 0.
 */
@android.arch.persistence.room.h(a = "table_district", b = @m(a = "city_id"), e = @k(a = CityTable.class, b = "id", c = "city_id", d = 5))
public class DistrictTable implements Serializable {
    @b_2
    public String city_name;
    @b_2
    public long city_id;
    @b_2
    public String code;
    @b_2
    public String districtid;
    @q(a = true)
    public long id;
    @b_2
    public String name;
}
