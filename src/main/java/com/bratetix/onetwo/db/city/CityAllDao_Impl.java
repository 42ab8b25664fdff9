package com.bratetix.onetwo.db.city;

import android.arch.persistence.room.i;
import android.arch.persistence.room.j;
import android.arch.persistence.room.v;
import android.arch.persistence.room.y;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CityAllDao_Impl implements CityAllDao {
    private final v db;
    private final j insertionAdapter;
    private final i updateAdapter;

    public CityAllDao_Impl(v database) {
        this.db = database;
        this.insertionAdapter = new j<CityAllTable>(database) {
            @Override
            public String a() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns one. A nonzero id
                // replaces any row that already has that id.
                return "INSERT OR REPLACE INTO `table_city_all`(`id`,`name`,`code`,`pinyin`,`cityid`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void a(android.arch.persistence.a.i statement, CityAllTable cityAllTable) {
                // Bind positions follow the column list: 1 id, 2 name, 3 code, 4 pinyin, 5 cityid.
                statement.a(1, cityAllTable.id);
                if (cityAllTable.name == null) {
                    statement.a(2);
                } else {
                    statement.a(2, cityAllTable.name);
                }
                if (cityAllTable.code == null) {
                    statement.a(3);
                } else {
                    statement.a(3, cityAllTable.code);
                }
                if (cityAllTable.pinyin == null) {
                    statement.a(4);
                } else {
                    statement.a(4, cityAllTable.pinyin);
                }
                if (cityAllTable.cityid == null) {
                    statement.a(5);
                } else {
                    statement.a(5, cityAllTable.cityid);
                }
            }
        };
        this.updateAdapter = new i<CityAllTable>(database) {
            @Override
            public String a() {
                // Position 6 is the WHERE id. Positions 1 and 6 get the same id, so the row keeps
                // its key. An id that matches no row changes nothing.
                return "UPDATE OR REPLACE `table_city_all` SET `id` = ?,`name` = ?,`code` = ?,`pinyin` = ?,`cityid` = ? WHERE `id` = ?";
            }

            @Override
            public void a(android.arch.persistence.a.i statement, CityAllTable cityAllTable) {
                statement.a(1, cityAllTable.id);
                if (cityAllTable.name == null) {
                    statement.a(2);
                } else {
                    statement.a(2, cityAllTable.name);
                }
                if (cityAllTable.code == null) {
                    statement.a(3);
                } else {
                    statement.a(3, cityAllTable.code);
                }
                if (cityAllTable.pinyin == null) {
                    statement.a(4);
                } else {
                    statement.a(4, cityAllTable.pinyin);
                }
                if (cityAllTable.cityid == null) {
                    statement.a(5);
                } else {
                    statement.a(5, cityAllTable.cityid);
                }
                statement.a(6, cityAllTable.id);
            }
        };
    }

    @Override
    public long insert(CityAllTable cityAllTable) {
        // h() sits in finally, so it runs even if the write throws. In that case i() is skipped.
        this.db.g();
        try {
            long rowId = this.insertionAdapter.b(cityAllTable);
            this.db.i();
            return rowId;
        } finally {
            this.db.h();
        }
    }

    @Override
    public void update(CityAllTable cityAllTable) {
        this.db.g();
        try {
            this.updateAdapter.a(cityAllTable);
            this.db.i();
        } finally {
            this.db.h();
        }
    }

    @Override
    public List<CityAllTable> getAll() {
        // Columns are found by name, so their order in SELECT * does not matter. A missing column
        // throws IllegalArgumentException. An empty table yields an empty list, never null.
        y query = y.a("SELECT * FROM table_city_all", 0);
        Cursor cursor = this.db.a(query);
        try {
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("name");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("code");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("pinyin");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("cityid");
            // The list is sized from the row count up front.
            ArrayList<CityAllTable> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CityAllTable cityAllTable = new CityAllTable();
                cityAllTable.id = cursor.getLong(columnIndexOrThrow);
                cityAllTable.name = cursor.getString(columnIndexOrThrow2);
                cityAllTable.code = cursor.getString(columnIndexOrThrow3);
                cityAllTable.pinyin = cursor.getString(columnIndexOrThrow4);
                cityAllTable.cityid = cursor.getString(columnIndexOrThrow5);
                arrayList.add(cityAllTable);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.c();
        }
    }
}
