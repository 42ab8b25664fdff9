/*
 * Implements ProvinceDao for table_province over a RoomDatabase. The constructor builds an insert
 * adapter and an update adapter whose bind methods copy a ProvinceTable's id and four string
 * fields into numbered parameters, in the order of each SQL column list. insert and update each
 * run one adapter call inside a transaction. getAll reads every row through a pooled query into a
 * fresh list, closing the cursor and releasing the query whether or not mapping succeeds.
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

public class ProvinceDaoImpl implements ProvinceDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfProvinceTable;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfProvinceTable;

    public ProvinceDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfProvinceTable = new EntityInsertionAdapter<ProvinceTable>(db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, letting SQLite pick the key when id is an
                // integer primary key. Any other id is used as is, and OR REPLACE overwrites the
                // row that already has it.
                return "INSERT OR REPLACE INTO `table_province`(`id`,`name`,`code`,`pinyin`,`provinceid`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProvinceTable value) {
                stmt.bindLong(1, value.id);
                // Parameters 2 to 5 are name, code, pinyin and provinceid. Null strings must be
                // bound with bindNull.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.code == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.code);
                }
                if (value.pinyin == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.pinyin);
                }
                if (value.provinceid == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.provinceid);
                }
            }
        };
        this.__updateAdapterOfProvinceTable = new EntityDeletionOrUpdateAdapter<ProvinceTable>(db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `table_province` SET `id` = ?,`name` = ?,`code` = ?,`pinyin` = ?,`provinceid` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ProvinceTable value) {
                stmt.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.code == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.code);
                }
                if (value.pinyin == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.pinyin);
                }
                if (value.provinceid == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.provinceid);
                }
                // Parameter 6 is the WHERE id, bound from the same field as the SET id. The row is
                // therefore found and kept under its current key, and an id with no row leaves the
                // table unchanged.
                stmt.bindLong(6, value.id);
            }
        };
    }

    @Override
    public long insert(ProvinceTable provinceTable) {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        this.__db.beginTransaction();
        try {
            long id = this.__insertionAdapterOfProvinceTable.insertAndReturnId(provinceTable);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(ProvinceTable provinceTable) {
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows changed, which is ignored here.
            this.__updateAdapterOfProvinceTable.handle(provinceTable);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<ProvinceTable> getAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_province", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are resolved by name once; a missing column throws before any row
            // is read.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            int _cursorIndexOfPinyin = _cursor.getColumnIndexOrThrow("pinyin");
            int _cursorIndexOfProvinceid = _cursor.getColumnIndexOrThrow("provinceid");
            // An empty table yields an empty list, never null. No ORDER BY is given, so row order
            // is left to SQLite.
            List<ProvinceTable> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                ProvinceTable _item = new ProvinceTable();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _item.pinyin = _cursor.getString(_cursorIndexOfPinyin);
                _item.provinceid = _cursor.getString(_cursorIndexOfProvinceid);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs in finally, so the cursor closes and the query returns to Room's pool even if
            // mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
