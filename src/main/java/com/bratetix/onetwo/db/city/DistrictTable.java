/*
 * Room entity for table_district. Each district points at its city through city_id, which is
 * indexed and is a foreign key to table_city.id with cascade delete. Removing a province therefore
 * removes its cities and, in turn, their districts.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "table_district", indices = @Index("city_id"), foreignKeys = @ForeignKey(entity = CityTable.class, parentColumns = "id", childColumns = "city_id", onDelete = ForeignKey.CASCADE))
public class DistrictTable implements Serializable {
    @ColumnInfo
    public String city_name;
    /**
     * Must match an existing table_city id while foreign keys are on.
     */
    @ColumnInfo
    public long city_id;
    @ColumnInfo
    public String code;
    @ColumnInfo
    public String districtid;
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo
    public String name;
}
