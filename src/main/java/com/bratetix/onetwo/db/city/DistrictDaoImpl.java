/*
 * Stores and reads district rows in table_district through the RoomDatabase given to the
 * constructor. The constructor builds one insert adapter and one update adapter. Each pairs an SQL
 * string with a bind method that copies a DistrictTable's fields into the statement's numbered
 * parameters, in the same order as that string's column list. insert and update each run one
 * adapter call inside a transaction. countTable, getByCityId and getAll take a pooled query, map
 * cursor rows into new DistrictTable objects, and close the cursor and release the query in a
 * finally block.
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

public class DistrictDaoImpl implements DistrictDao {
    /**
     * Shared database handle; every statement and transaction in this class runs on it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfDistrictTable;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfDistrictTable;

    public DistrictDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfDistrictTable = new EntityInsertionAdapter<DistrictTable>(db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so when id is the table's integer primary key
                // an unsaved object gets a key chosen by SQLite. A nonzero id is written as given,
                // and OR REPLACE overwrites a row that already holds that id.
                return "INSERT OR REPLACE INTO `table_district`(`id`,`city_id`,`city_name`,`name`,`code`,`districtid`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DistrictTable value) {
                // Parameter numbers follow the column list: 1 is id, 2 is city_id, and 3 to 6 are
                // the text columns. A null String must go through bindNull rather than bindString.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.city_id);
                if (value.city_name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.city_name);
                }
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                if (value.code == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.code);
                }
                if (value.districtid == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.districtid);
                }
            }
        };
        this.__updateAdapterOfDistrictTable = new EntityDeletionOrUpdateAdapter<DistrictTable>(db) {
            @Override
            public String createQuery() {
                // The SET id and the WHERE id come from the same field, so an update finds the row
                // by its current id and never changes the key. An id with no row writes nothing.
                // OR REPLACE removes any other row that would clash with the new values on a
                // unique constraint.
                return "UPDATE OR REPLACE `table_district` SET `id` = ?,`city_id` = ?,`city_name` = ?,`name` = ?,`code` = ?,`districtid` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DistrictTable value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.city_id);
                if (value.city_name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.city_name);
                }
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                if (value.code == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.code);
                }
                if (value.districtid == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.districtid);
                }
                // Parameter 7 feeds the WHERE clause. Left unbound, SQLite treats it as NULL and
                // no row would match.
                stmt.bindLong(7, value.id);
            }
        };
    }

    @Override
    public long insert(DistrictTable districtTable) {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the write back.
        this.__db.beginTransaction();
        try {
            // Returns the row id of the stored row. For example, an object with id 0 comes back
            // with the key SQLite assigned, such as 12.
            long id = this.__insertionAdapterOfDistrictTable.insertAndReturnId(districtTable);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(DistrictTable districtTable) {
        this.__db.beginTransaction();
        try {
            // handle's count of changed rows is discarded, so callers cannot tell a matched update
            // from one that found no row.
            this.__updateAdapterOfDistrictTable.handle(districtTable);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int countTable() {
        // Checks the schema catalog, not the district rows. The count is 1 when a table named
        // table_district exists and 0 when it does not, however many rows it holds.
        RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_district'", 0);
        Cursor _cursor = this.__db.query(sql);
        try {
            // COUNT(*) yields one row even when nothing matches, so moveToFirst succeeds and the 0
            // fallback covers only an empty cursor.
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            // Both steps run in finally, so the cursor closes and the query returns to Room's pool
            // even when reading throws.
            _cursor.close();
            sql.release();
        }
    }

    @Override
    public List<DistrictTable> getByCityId(long cityId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_district WHERE city_id = ?", 1);
        // cityId fills the single placeholder; the 1 passed to acquire must equal the number of
        // placeholders.
        _statement.bindLong(1, cityId);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws IllegalArgumentException if a column is absent.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCityId = _cursor.getColumnIndexOrThrow("city_id");
            int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            int _cursorIndexOfDistrictid = _cursor.getColumnIndexOrThrow("districtid");
            // The list is sized to the row count. For a city with no districts the loop never runs
            // and an empty list, not null, is returned.
            List<DistrictTable> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                DistrictTable _item = new DistrictTable();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.city_id = _cursor.getLong(_cursorIndexOfCityId);
                // getString returns null for a NULL column, mirroring the strings that bind wrote
                // as NULL.
                _item.city_name = _cursor.getString(_cursorIndexOfCityName);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _item.districtid = _cursor.getString(_cursorIndexOfDistrictid);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<DistrictTable> getAll() {
        // Maps rows the same way as getByCityId but with no filter, so every district row is
        // loaded at once. With no ORDER BY, row order is left to SQLite.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_district", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCityId = _cursor.getColumnIndexOrThrow("city_id");
            int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            int _cursorIndexOfDistrictid = _cursor.getColumnIndexOrThrow("districtid");
            List<DistrictTable> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                DistrictTable _item = new DistrictTable();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.city_id = _cursor.getLong(_cursorIndexOfCityId);
                _item.city_name = _cursor.getString(_cursorIndexOfCityName);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _item.districtid = _cursor.getString(_cursorIndexOfDistrictid);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
