/*
 * Room DAO for table_city_all. Insert and update both replace on conflict, and getAll returns
 * every row with no ordering.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface CityAllDao {
    /**
     * Returns the row id of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(CityAllTable cityAllTable);

    @Query("SELECT * FROM table_city_all")
    List<CityAllTable> getAll();

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(CityAllTable cityAllTable);
}
