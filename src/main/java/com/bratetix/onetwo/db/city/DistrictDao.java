/*
 * Room DAO for table_district, shaped like CityDao. countTable reports 1 if the table exists in
 * sqlite_master and 0 if it does not. getByCityId filters on the indexed city_id column, and
 * insert and update replace on conflict.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface DistrictDao {
    @Query("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_district'")
    int countTable();

    @Query("SELECT * FROM table_district")
    List<DistrictTable> getAll();

    /**
     * Returns an empty list when no district has this city id.
     */
    @Query("SELECT * FROM table_district WHERE city_id = :cityId")
    List<DistrictTable> getByCityId(long cityId);

    /**
     * Returns the row id of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(DistrictTable districtTable);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(DistrictTable districtTable);
}
