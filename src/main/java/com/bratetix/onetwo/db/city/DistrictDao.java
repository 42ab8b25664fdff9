package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ag;
import android.arch.persistence.room.c_2;
import android.arch.persistence.room.n;
import android.arch.persistence.room.s;

import java.util.List;

@c_2
public interface DistrictDao {
    /**
     * Returns 1 if table_district exists in sqlite_master and 0 if not. Rows are not counted.
     */
    @s(a = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_district'")
    int countTable();

    @s(a = "SELECT * FROM table_district")
    List<DistrictTable> getAll();

    /**
     * Only rows whose city_id equals the argument are returned. No match gives an empty list.
     */
    @s(a = "SELECT * FROM table_district WHERE city_id = :cityid")
    List<DistrictTable> getByCityId(long cityId);

    @n(a = 1)
    long insert(DistrictTable districtTable);

    @ag(a = 1)
    void update(DistrictTable districtTable);
}
