/*
 * Implements CityAllDao on top of a RoomDatabase. The constructor builds one insert adapter and
 * one update adapter, each binding a CityAllTable's five fields to SQL placeholders. insert and
 * update each run their adapter inside a transaction that finally always ends. getAll reads rows
 * through a pooled RoomSQLiteQuery and a cursor and releases both in finally.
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

public class CityAllDao_Impl implements CityAllDao {
    private final RoomDatabase db;
    /**
     * Holds the insert SQL and the binding for a single entity, and is reused across calls.
     */
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public CityAllDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<CityAllTable>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh key; any
                // other id replaces the row that has it. For example, id 0 inserts a new row,
                // while id 7 overwrites row 7.
                return "INSERT OR REPLACE INTO `table_city_all`(`id`,`name`,`code`,`pinyin`,`cityid`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CityAllTable cityAllTable) {
                // Placeholders are 1-based and follow the column order in createQuery. Each String
                // field binds NULL when it is null, because bindString does not accept null.
                statement.bindLong(1, cityAllTable.id);
                if (cityAllTable.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, cityAllTable.name);
                }
                if (cityAllTable.code == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, cityAllTable.code);
                }
                if (cityAllTable.pinyin == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, cityAllTable.pinyin);
                }
                if (cityAllTable.cityid == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, cityAllTable.cityid);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<CityAllTable>(database) {
            @Override
            public String createQuery() {
                // Placeholder 6 is the WHERE key and receives the same id as placeholder 1, so the
                // row is rewritten in place. OR REPLACE resolves a constraint conflict by deleting
                // the conflicting row.
                return "UPDATE OR REPLACE `table_city_all` SET `id` = ?,`name` = ?,`code` = ?,`pinyin` = ?,`cityid` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CityAllTable cityAllTable) {
                statement.bindLong(1, cityAllTable.id);
                if (cityAllTable.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, cityAllTable.name);
                }
                if (cityAllTable.code == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, cityAllTable.code);
                }
                if (cityAllTable.pinyin == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, cityAllTable.pinyin);
                }
                if (cityAllTable.cityid == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, cityAllTable.cityid);
                }
                // Binds the WHERE id. An id that matches no row updates nothing.
                statement.bindLong(6, cityAllTable.id);
            }
        };
    }

    @Override
    public long insert(CityAllTable cityAllTable) {
        // endTransaction() sits in finally, so it runs even if the write throws. In that case
        // setTransactionSuccessful() is skipped.
        this.db.beginTransaction();
        try {
            long rowId = this.insertionAdapter.insertAndReturnId(cityAllTable);
            this.db.setTransactionSuccessful();
            return rowId;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(CityAllTable cityAllTable) {
        this.db.beginTransaction();
        try {
            // An update that matches no row finishes without an error.
            this.updateAdapter.handle(cityAllTable);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<CityAllTable> getAll() {
        // Acquired from Room's shared pool with zero arguments. release() in finally returns it to
        // the pool after the cursor is closed.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM table_city_all", 0);
        Cursor cursor = this.db.query(query);
        try {
            // Column positions are looked up once by name, so a missing column throws before any
            // row is read.
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int codeIndex = cursor.getColumnIndexOrThrow("code");
            int pinyinIndex = cursor.getColumnIndexOrThrow("pinyin");
            int cityidIndex = cursor.getColumnIndexOrThrow("cityid");
            // Sized to the row count. An empty table gives an empty list, never null.
            ArrayList<CityAllTable> cities = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CityAllTable cityAllTable = new CityAllTable();
                cityAllTable.id = cursor.getLong(idIndex);
                cityAllTable.name = cursor.getString(nameIndex);
                cityAllTable.code = cursor.getString(codeIndex);
                cityAllTable.pinyin = cursor.getString(pinyinIndex);
                cityAllTable.cityid = cursor.getString(cityidIndex);
                cities.add(cityAllTable);
            }
            return cities;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
