/*
 * Declares the province table operations: an insert that replaces any row with the same key and
 * returns its row id, an update matched by key, and a read of every province.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ProvinceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ProvinceTable provinceTable);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(ProvinceTable provinceTable);

    @Query("SELECT * FROM table_province")
    List<ProvinceTable> getAll();
}
