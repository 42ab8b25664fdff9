package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ag;
import android.arch.persistence.room.c_2;
import android.arch.persistence.room.n;
import android.arch.persistence.room.s;

import java.util.List;

@c_2
public interface CityDao {
    /**
     * Table names are unique in sqlite_master, so the result is 1 if table_city exists and 0 if
     * not. Rows are not counted.
     */
    @s(a = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_city'")
    int countTable();

    @s(a = "SELECT * FROM table_city")
    List<CityTable> getAll();

    @s(a = "SELECT * FROM table_city WHERE province_id = :provinceid")
    List<CityTable> getByProvinceId(long provinceId);

    @n(a = 1)
    long insert(CityTable cityTable);

    @ag(a = 1)
    void update(CityTable cityTable);
}
