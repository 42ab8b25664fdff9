/*
 * Room DAO for table_city, which links each city to a province. countTable checks whether the
 * table exists by counting its entry in sqlite_master, giving 1 or 0. getByProvinceId filters on
 * the indexed province_id column, and both writes replace on conflict.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface CityDao {
    @Query("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_city'")
    int countTable();

    @Query("SELECT * FROM table_city")
    List<CityTable> getAll();

    @Query("SELECT * FROM table_city WHERE province_id = :provinceId")
    List<CityTable> getByProvinceId(long provinceId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(CityTable cityTable);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(CityTable cityTable);
}
