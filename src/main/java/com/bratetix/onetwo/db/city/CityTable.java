/*
 * Room entity for table_city. Each row belongs to a province through province_id, which is indexed
 * and is a foreign key to table_province.id with cascade delete. While foreign keys are on,
 * deleting a province also deletes its cities.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "table_city", indices = @Index("province_id"), foreignKeys = @ForeignKey(entity = ProvinceTable.class, parentColumns = "id", childColumns = "province_id", onDelete = ForeignKey.CASCADE))
public class CityTable implements Serializable {
    @ColumnInfo
    public String cityid;
    @ColumnInfo
    public String code;
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo
    public String name;
    /**
     * A plain long, so 0 is stored as it is. For a checked insert, it must name an existing
     * province id.
     */
    @ColumnInfo
    public long province_id;
    /**
     * Stored alongside the key as its own column, separate from the name in table_province.
     */
    @ColumnInfo
    public String province_name;
}
