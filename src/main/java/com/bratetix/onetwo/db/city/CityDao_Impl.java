/*
 * Implements CityDao in the same way as CityAllDao_Impl. An insert adapter and an update adapter
 * bind a CityTable's six columns, writes run in a transaction that finally always ends, and reads
 * map each cursor row to a new CityTable. countTable queries sqlite_master rather than table_city,
 * so it answers even when the table is missing. getByProvinceId and getAll share the same row
 * mapping and differ only in the WHERE clause.
 */
package com.bratetix.onetwo.db.city;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CityDao_Impl implements CityDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public CityDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<CityTable>(database) {
            @Override
            public String createQuery() {
                // An id of 0 becomes NULL and receives a new key, while any other id replaces that
                // row. While foreign keys are on, province_id must match an existing
                // table_province id or the write fails.
                return "INSERT OR REPLACE INTO `table_city`(`id`,`province_id`,`province_name`,`name`,`code`,`cityid`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CityTable cityTable) {
                statement.bindLong(1, cityTable.id);
                // province_id is a primitive long, so it always binds a number. Unlike id, a value
                // of 0 is stored as it is and is not turned into NULL.
                statement.bindLong(2, cityTable.province_id);
                if (cityTable.province_name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, cityTable.province_name);
                }
                if (cityTable.name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, cityTable.name);
                }
                if (cityTable.code == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, cityTable.code);
                }
                if (cityTable.cityid == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, cityTable.cityid);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<CityTable>(database) {
            @Override
            public String createQuery() {
                // Placeholder 7 is the WHERE key, and bind gives it the same id as placeholder 1.
                return "UPDATE OR REPLACE `table_city` SET `id` = ?,`province_id` = ?,`province_name` = ?,`name` = ?,`code` = ?,`cityid` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CityTable cityTable) {
                statement.bindLong(1, cityTable.id);
                statement.bindLong(2, cityTable.province_id);
                if (cityTable.province_name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, cityTable.province_name);
                }
                if (cityTable.name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, cityTable.name);
                }
                if (cityTable.code == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, cityTable.code);
                }
                if (cityTable.cityid == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, cityTable.cityid);
                }
                // Binds the WHERE id. A city with no matching row is left unchanged, and no error
                // is raised.
                statement.bindLong(7, cityTable.id);
            }
        };
    }

    @Override
    public long insert(CityTable cityTable) {
        // endTransaction() in finally runs on every path, and setTransactionSuccessful() is
        // reached only when the insert returns normally. The row id is returned after it.
        this.db.beginTransaction();
        try {
            long rowId = this.insertionAdapter.insertAndReturnId(cityTable);
            this.db.setTransactionSuccessful();
            return rowId;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(CityTable cityTable) {
        this.db.beginTransaction();
        try {
            // Runs the bound UPDATE inside the transaction opened above.
            this.updateAdapter.handle(cityTable);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public int countTable() {
        // Counts catalog entries of type table named table_city: 1 when the table exists, 0 when
        // it does not.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_city'", 0);
        Cursor cursor = this.db.query(query);
        try {
            // COUNT(*) always returns exactly one row. The fallback 0 only covers a cursor that
            // cannot move to it.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<CityTable> getByProvinceId(long provinceId) {
        // One argument slot, which holds the province id.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM table_city WHERE province_id = ?", 1);
        // The id is bound as a parameter rather than joined into the SQL text.
        query.bindLong(1, provinceId);
        Cursor cursor = this.db.query(query);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int provinceIdIndex = cursor.getColumnIndexOrThrow("province_id");
            int provinceNameIndex = cursor.getColumnIndexOrThrow("province_name");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int codeIndex = cursor.getColumnIndexOrThrow("code");
            int cityidIndex = cursor.getColumnIndexOrThrow("cityid");
            // Returns an empty list when no city has this province id.
            ArrayList<CityTable> cities = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CityTable cityTable = new CityTable();
                cityTable.id = cursor.getLong(idIndex);
                cityTable.province_id = cursor.getLong(provinceIdIndex);
                cityTable.province_name = cursor.getString(provinceNameIndex);
                cityTable.name = cursor.getString(nameIndex);
                cityTable.code = cursor.getString(codeIndex);
                cityTable.cityid = cursor.getString(cityidIndex);
                cities.add(cityTable);
            }
            return cities;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<CityTable> getAll() {
        // Same mapping as getByProvinceId, but with no filter.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM table_city", 0);
        Cursor cursor = this.db.query(query);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int provinceIdIndex = cursor.getColumnIndexOrThrow("province_id");
            int provinceNameIndex = cursor.getColumnIndexOrThrow("province_name");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int codeIndex = cursor.getColumnIndexOrThrow("code");
            int cityidIndex = cursor.getColumnIndexOrThrow("cityid");
            // Sized to the row count. An empty table gives an empty list.
            ArrayList<CityTable> cities = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CityTable cityTable = new CityTable();
                cityTable.id = cursor.getLong(idIndex);
                cityTable.province_id = cursor.getLong(provinceIdIndex);
                cityTable.province_name = cursor.getString(provinceNameIndex);
                cityTable.name = cursor.getString(nameIndex);
                cityTable.code = cursor.getString(codeIndex);
                cityTable.cityid = cursor.getString(cityidIndex);
                cities.add(cityTable);
            }
            return cities;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
