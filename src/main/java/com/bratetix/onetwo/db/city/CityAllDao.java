package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ag;
import android.arch.persistence.room.c_2;
import android.arch.persistence.room.n;
import android.arch.persistence.room.s;

import java.util.List;

/**
 * Both insert and update replace a conflicting row, as the statements in CityAllDao_Impl show.
 */
@c_2
public interface CityAllDao {
    @n(a = 1)
    long insert(CityAllTable cityAllTable);

    @s(a = "SELECT * FROM table_city_all")
    List<CityAllTable> getAll();

    @ag(a = 1)
    void update(CityAllTable cityAllTable);
}
