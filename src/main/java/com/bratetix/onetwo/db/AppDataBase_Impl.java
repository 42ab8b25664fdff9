/*
 * Connects the abstract AppDataBase to SQLite through Room. createOpenHelper wraps a delegate that
 * creates, drops and checks the five tables, and the configured factory turns it into the open
 * helper. When the file opens, the delegate stores it in mDatabase, turns foreign keys on and
 * starts invalidation tracking before any user callback runs. clearAllTables empties every table
 * in one transaction, deleting child rows before parent rows. Each DAO accessor builds its
 * implementation once, on first use, behind a volatile field and a lock on this, so every caller
 * of one database object shares the same DAO.
 */
package com.bratetix.onetwo.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import com.bratetix.onetwo.db.city.CityAllDao;
import com.bratetix.onetwo.db.city.CityAllDao_Impl;
import com.bratetix.onetwo.db.city.CityDao;
import com.bratetix.onetwo.db.city.CityDao_Impl;
import com.bratetix.onetwo.db.city.DistrictDao;
import com.bratetix.onetwo.db.city.DistrictDaoImpl;
import com.bratetix.onetwo.db.city.ProvinceDao;
import com.bratetix.onetwo.db.city.ProvinceDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDataBase_Impl extends AppDataBase {

    /**
     * None of the delegate's methods runs here. RoomOpenHelper calls them later, when the returned
     * helper first opens the file. A new file gets createAllTables then onCreate. A version change
     * runs migrations then validateMigration, or, under destructive fallback, dropAllTables then
     * createAllTables.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 5 matches version = 5 on AppDataBase's annotation. The string passed after this block
        // equals the hash written into room_master_table in createAllTables. Change both together.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Apart from id, chongzhi_bili is the only NOT NULL column here, and
                // validateMigration expects exactly that. Every other column is nullable TEXT.
                db.execSQL("CREATE TABLE IF NOT EXISTS `AppConfig` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chongzhi_bili` REAL NOT NULL, `balance_name` TEXT, `point_name` TEXT, `need_person_verify` TEXT, `kefu_phone_number` TEXT, `quanfu_hongbao_price` TEXT, `flymsg_price` TEXT, `announce_price` TEXT, `upload_file_type` TEXT, `upload_file_api_address` TEXT, `upload_file_aliyun_oss_domain` TEXT, `upload_file_aliyun_oss_name` TEXT, `upload_file_aliyun_access_id` TEXT, `upload_file_aliyun_access_key` TEXT, `default_kaibo_title` TEXT)");
                // This is the root of the province, city and district chain, so it has no foreign
                // key of its own.
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_province` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `code` TEXT, `pinyin` TEXT, `provinceid` TEXT)");
                // With ON DELETE CASCADE, deleting a province removes its cities, and through
                // table_district their districts. This only happens while foreign_keys is ON,
                // which onOpen sets.
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_city` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `province_id` INTEGER NOT NULL, `province_name` TEXT, `name` TEXT, `code` TEXT, `cityid` TEXT, FOREIGN KEY(`province_id`) REFERENCES `table_province`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The index name and its column must match the TableInfo.Index in
                // validateMigration exactly. A rename in only one place makes every migration
                // check fail.
                db.execSQL("CREATE  INDEX `index_table_city_province_id` ON `table_city` (`province_id`)");
                // This is the second cascade level. city_id must hold an existing table_city id
                // while foreign keys are on.
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_district` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `city_id` INTEGER NOT NULL, `city_name` TEXT, `name` TEXT, `code` TEXT, `districtid` TEXT, FOREIGN KEY(`city_id`) REFERENCES `table_city`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // This index lets the cascade from table_city, and lookups by city, find districts
                // without scanning the whole table.
                db.execSQL("CREATE  INDEX `index_table_district_city_id` ON `table_district` (`city_id`)");
                // This table stands alone, with no foreign key to the province or city tables. Its
                // rows are not removed by their cascades.
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_city_all` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `code` TEXT, `pinyin` TEXT, `cityid` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row.
                // Running this again overwrites the hash instead of adding a second row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cfb7c7ed9bee02f0e215c14421e74227\")");
            }

            // IF EXISTS keeps this harmless on a partly built file. room_master_table is left in
            // place, and createAllTables rewrites its row.
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `AppConfig`");
                db.execSQL("DROP TABLE IF EXISTS `table_province`");
                db.execSQL("DROP TABLE IF EXISTS `table_city`");
                db.execSQL("DROP TABLE IF EXISTS `table_district`");
                db.execSQL("DROP TABLE IF EXISTS `table_city_all`");
            }

            // Calls onCreate(db) on each entry of mCallbacks in list order. A null list means
            // nothing runs.
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // This is null when no callbacks were added to the builder.
                if (AppDataBase_Impl.this.mCallbacks != null) {
                    int size = AppDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; ++i) {
                        ((RoomDatabase.Callback) AppDataBase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            // Order matters here. mDatabase is set and foreign keys are turned on before the
            // tracker init and the mCallbacks entries run, so anything they execute already has
            // cascades enforced.
            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                AppDataBase_Impl.this.mDatabase = db;
                db.execSQL("PRAGMA foreign_keys = ON");
                // The tracker is set up on the same db just stored in mDatabase, so change
                // tracking for the five tables is ready before callbacks issue queries.
                AppDataBase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDataBase_Impl.this.mCallbacks != null) {
                    int size = AppDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; ++i) {
                        ((RoomDatabase.Callback) AppDataBase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            // Each block builds the expected TableInfo for one table and compares it with what
            // TableInfo.read finds on disk. The first mismatch throws, so later tables go
            // unchecked. In each Column, the third argument is NOT NULL and the fourth is the
            // primary key position: 1 for id, 0 for the others.
            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // The capacity of 16 equals the number of AppConfig columns.
                HashMap<String, TableInfo.Column> appConfigColumns = new HashMap<>(16);
                appConfigColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                appConfigColumns.put("chongzhi_bili", new TableInfo.Column("chongzhi_bili", "REAL", true, 0));
                appConfigColumns.put("balance_name", new TableInfo.Column("balance_name", "TEXT", false, 0));
                appConfigColumns.put("point_name", new TableInfo.Column("point_name", "TEXT", false, 0));
                appConfigColumns.put("need_person_verify", new TableInfo.Column("need_person_verify", "TEXT", false, 0));
                appConfigColumns.put("kefu_phone_number", new TableInfo.Column("kefu_phone_number", "TEXT", false, 0));
                appConfigColumns.put("quanfu_hongbao_price", new TableInfo.Column("quanfu_hongbao_price", "TEXT", false, 0));
                appConfigColumns.put("flymsg_price", new TableInfo.Column("flymsg_price", "TEXT", false, 0));
                appConfigColumns.put("announce_price", new TableInfo.Column("announce_price", "TEXT", false, 0));
                appConfigColumns.put("upload_file_type", new TableInfo.Column("upload_file_type", "TEXT", false, 0));
                appConfigColumns.put("upload_file_api_address", new TableInfo.Column("upload_file_api_address", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_oss_domain", new TableInfo.Column("upload_file_aliyun_oss_domain", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_oss_name", new TableInfo.Column("upload_file_aliyun_oss_name", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_access_id", new TableInfo.Column("upload_file_aliyun_access_id", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_access_key", new TableInfo.Column("upload_file_aliyun_access_key", "TEXT", false, 0));
                appConfigColumns.put("default_kaibo_title", new TableInfo.Column("default_kaibo_title", "TEXT", false, 0));
                // Empty sets mean the table on disk must have no foreign keys or indices. Adding
                // either to the SQL without adding it here fails the check.
                HashSet<TableInfo.ForeignKey> appConfigForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> appConfigIndices = new HashSet<>(0);
                TableInfo appConfigExpected = new TableInfo("AppConfig", appConfigColumns, appConfigForeignKeys, appConfigIndices);
                TableInfo appConfigFound = TableInfo.read(db, "AppConfig");
                // equals compares the table name, all columns, foreign keys and indices. The
                // message prints both versions so the differing part can be spotted.
                if (!appConfigExpected.equals(appConfigFound)) {
                    throw new IllegalStateException("Migration didn't properly handle AppConfig(com.bratetix.onetwo.db.appconfig.AppConfig).\n"
                            + " Expected:\n" + appConfigExpected + "\n Found:\n" + appConfigFound);
                }
                HashMap<String, TableInfo.Column> ProvinceColumns = new HashMap<>(5);
                ProvinceColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                ProvinceColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                ProvinceColumns.put("code", new TableInfo.Column("code", "TEXT", false, 0));
                ProvinceColumns.put("pinyin", new TableInfo.Column("pinyin", "TEXT", false, 0));
                ProvinceColumns.put("provinceid", new TableInfo.Column("provinceid", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> ProvinceForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> ProvinceIndices = new HashSet<>(0);
                TableInfo ProvinceExpected = new TableInfo("table_province", ProvinceColumns, ProvinceForeignKeys, ProvinceIndices);
                TableInfo ProvinceFound = TableInfo.read(db, "table_province");
                if (!ProvinceExpected.equals(ProvinceFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_province(com.bratetix.onetwo.db.city.ProvinceTable).\n"
                            + " Expected:\n" + ProvinceExpected + "\n Found:\n" + ProvinceFound);
                }

                HashMap<String, TableInfo.Column> CityColumns = new HashMap<>(6);
                CityColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                // This is true because province_id is INTEGER NOT NULL in the CREATE statement.
                CityColumns.put("province_id", new TableInfo.Column("province_id", "INTEGER", true, 0));
                CityColumns.put("province_name", new TableInfo.Column("province_name", "TEXT", false, 0));
                CityColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                CityColumns.put("code", new TableInfo.Column("code", "TEXT", false, 0));
                CityColumns.put("cityid", new TableInfo.Column("cityid", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> CityForeignKeys = new HashSet<>(1);
                // The arguments are the parent table, ON DELETE, ON UPDATE, child columns and
                // parent columns. CASCADE and NO ACTION therefore mirror the SQL's ON DELETE
                // CASCADE and ON UPDATE NO ACTION.
                CityForeignKeys.add(new TableInfo.ForeignKey("table_province", "CASCADE", "NO ACTION", Arrays.asList("province_id"), Arrays.asList("id")));
                HashSet<TableInfo.Index> CityIndices = new HashSet<>(1);
                // false means a non-unique index, which matches CREATE INDEX without UNIQUE.
                CityIndices.add(new TableInfo.Index("index_table_city_province_id", false, Arrays.asList("province_id")));
                TableInfo CityExpected = new TableInfo("table_city", CityColumns, CityForeignKeys, CityIndices);
                TableInfo CityFound = TableInfo.read(db, "table_city");
                if (!CityExpected.equals(CityFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_city(com.bratetix.onetwo.db.city.CityTable).\n"
                            + " Expected:\n" + CityExpected + "\n Found:\n" + CityFound);
                }

                HashMap<String, TableInfo.Column> DistrictColumns = new HashMap<>(6);
                DistrictColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                DistrictColumns.put("city_id", new TableInfo.Column("city_id", "INTEGER", true, 0));
                DistrictColumns.put("city_name", new TableInfo.Column("city_name", "TEXT", false, 0));
                DistrictColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                DistrictColumns.put("code", new TableInfo.Column("code", "TEXT", false, 0));
                DistrictColumns.put("districtid", new TableInfo.Column("districtid", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> DistrictForeignKeys = new HashSet<>(1);
                // Same layout as the table_city key: deleting a city cascades to its districts.
                DistrictForeignKeys.add(new TableInfo.ForeignKey("table_city", "CASCADE", "NO ACTION", Arrays.asList("city_id"), Arrays.asList("id")));
                HashSet<TableInfo.Index> DistrictIndices = new HashSet<>(1);
                DistrictIndices.add(new TableInfo.Index("index_table_district_city_id", false, Arrays.asList("city_id")));
                TableInfo DistrictExpected = new TableInfo("table_district", DistrictColumns, DistrictForeignKeys, DistrictIndices);
                TableInfo DistrictFound = TableInfo.read(db, "table_district");
                if (!DistrictExpected.equals(DistrictFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_district(com.bratetix.onetwo.db.city.DistrictTable).\n"
                            + " Expected:\n" + DistrictExpected + "\n Found:\n" + DistrictFound);
                }

                // This is checked last. A failure here means every table before it already passed.
                HashMap<String, TableInfo.Column> CityAllColumns = new HashMap<>(5);
                CityAllColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                CityAllColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                CityAllColumns.put("code", new TableInfo.Column("code", "TEXT", false, 0));
                CityAllColumns.put("pinyin", new TableInfo.Column("pinyin", "TEXT", false, 0));
                CityAllColumns.put("cityid", new TableInfo.Column("cityid", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> CityAllForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> CityAllIndices = new HashSet<>(0);
                TableInfo CityAllExpected = new TableInfo("table_city_all", CityAllColumns, CityAllForeignKeys, CityAllIndices);
                TableInfo CityAllFound = TableInfo.read(db, "table_city_all");
                if (!CityAllExpected.equals(CityAllFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_city_all(com.bratetix.onetwo.db.city.CityAllTable).\n"
                            + " Expected:\n" + CityAllExpected + "\n Found:\n" + CityAllFound);
                }
            }
        }, "cfb7c7ed9bee02f0e215c14421e74227");
        // The helper built above travels with configuration.context and configuration.name.
        // configuration.sqliteOpenHelperFactory turns them into the value this method returns.
        SupportSQLiteOpenHelper.Configuration openHelperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        // The factory decides the concrete helper type. Room builds the RoomDatabase from the
        // helper this method returns.
        return configuration.sqliteOpenHelperFactory.create(openHelperConfig);
    }

    /**
     * Only tables named here produce change notifications to observers. The order has no effect.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Names the same five tables that createAllTables creates, leaving out room_master_table. A
        // new table must be added here as well as to the SQL, the checks and clearAllTables.
        return new InvalidationTracker(this, "AppConfig", "table_province", "table_city", "table_district", "table_city_all");
    }

    /**
     * Empties the five tables in one transaction. Children are deleted before their parents, and
     * the foreign key checks wait until commit (or are off below API 21, where deferring is not
     * available).
     */
    @Override
    public void clearAllTables() {
        // Room throws here when this is called on the main thread and main-thread queries were not
        // allowed.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // Below API 21, deferred foreign key checks are not used, so enforcement is switched off
        // instead.
        boolean supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!supportsDeferForeignKeys) {
                db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (supportsDeferForeignKeys) {
                // SQLite resets defer_foreign_keys when the transaction ends, so no matching reset
                // is needed.
                db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // AppConfig has no relations, so its position in the order does not matter.
            db.execSQL("DELETE FROM `AppConfig`");
            // The order is district, then city, then province, so no step removes a parent whose
            // children are still present.
            db.execSQL("DELETE FROM `table_district`");
            db.execSQL("DELETE FROM `table_city`");
            db.execSQL("DELETE FROM `table_province`");
            // table_city_all has no foreign keys and can be emptied at any point.
            db.execSQL("DELETE FROM `table_city_all`");
            super.setTransactionSuccessful();
        } finally {
            // This runs in finally. If any DELETE threw before setTransactionSuccessful, the
            // transaction rolls back and the tables keep their rows.
            super.endTransaction();
            if (!supportsDeferForeignKeys) {
                // Enforcement is restored even if the deletes failed, so later statements get the
                // cascades again.
                db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // The checkpoint moves write-ahead log pages into the main file. The cursor is closed
            // at once because only the side effect is wanted.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. It is skipped when the caller already holds
            // an outer one, which would keep inTransaction true after endTransaction.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    /**
     * This is null until the first provinceDao call. volatile lets other threads see the finished
     * instance without taking the lock.
     */
    private volatile ProvinceDao provinceDao;

    @Override
    public ProvinceDao provinceDao() {
        // After the first call this lock-free path is taken every time.
        if (provinceDao != null) {
            return provinceDao;
        } else {
            // The check is repeated under the lock so that two threads racing on the first call
            // still create only one ProvinceDaoImpl.
            synchronized (this) {
                if (provinceDao == null) {
                    provinceDao = new ProvinceDaoImpl(this);
                }
                return provinceDao;
            }
        }
    }

    /**
     * This is lazily set like provinceDao, and holds the single CityDao_Impl for this database.
     */
    private volatile CityDao cityDao;

    @Override
    public CityDao cityDao() {
        if (cityDao != null) {
            return cityDao;
        } else {
            // This locks on this, the same monitor as the other accessors, so first calls to
            // different DAOs wait on one another briefly.
            synchronized (this) {
                if (cityDao == null) {
                    cityDao = new CityDao_Impl(this);
                }
                return cityDao;
            }
        }
    }

    /**
     * Same pattern, here building DistrictDaoImpl.
     */
    private volatile DistrictDao districtDao;

    @Override
    public DistrictDao districtDao() {
        if (districtDao != null) {
            return districtDao;
        } else {
            synchronized (this) {
                if (districtDao == null) {
                    districtDao = new DistrictDaoImpl(this);
                }
                return districtDao;
            }
        }
    }

    /**
     * This is lazily set, holding the single CityAllDao_Impl for this database.
     */
    private volatile CityAllDao cityAllDao;

    @Override
    public CityAllDao cityAllDao() {
        // Once set, the field never changes, so returning it without the lock is enough.
        if (cityAllDao != null) {
            return cityAllDao;
        } else {
            synchronized (this) {
                if (cityAllDao == null) {
                    cityAllDao = new CityAllDao_Impl(this);
                }
                return cityAllDao;
            }
        }
    }
}
