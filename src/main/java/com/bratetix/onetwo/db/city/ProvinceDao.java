package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ProvinceDao {
    /**
     * Conflict strategy 1 is REPLACE, matching the INSERT OR REPLACE statement used by the
     * implementation.
     */
    @Insert(onConflict = 1)
    long insert(ProvinceTable provinceTable);

    @Update(onConflict = 1)
    void update(ProvinceTable provinceTable);

    @Query("SELECT * FROM table_province")
    List<ProvinceTable> getAll();
}
