package com.bratetix.onetwo.db;

import android.arch.persistence.a.d;
import android.arch.persistence.room.o;
import android.arch.persistence.room.v;
import android.arch.persistence.room.x;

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

/**
 * Concrete AppDataBase. It creates, drops and checks the five tables named on the annotation, and
 * hands out one instance of each DAO.
 */
public class AppDataBase_Impl extends AppDataBase {

    /**
     * Builds the open helper for this database. The CREATE statements, the DROP list and the
     * expected shapes inside it must all describe the same five tables.
     */
    @Override
    protected android.arch.persistence.a.e b(android.arch.persistence.room.e configuration) {
        // The 5 matches b = 5 on AppDataBase's annotation. The string passed after this block
        // equals the hash written into room_master_table in b. Change both together.
        x openHelper = new x(configuration, new x.a_2(5) {
            // Runs on a new empty file. It creates every table and index, then records the schema
            // hash.
            @Override
            public void b(d db) {
                db.c("CREATE TABLE IF NOT EXISTS `AppConfig` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chongzhi_bili` REAL NOT NULL, `balance_name` TEXT, `point_name` TEXT, `need_person_verify` TEXT, `kefu_phone_number` TEXT, `quanfu_hongbao_price` TEXT, `flymsg_price` TEXT, `announce_price` TEXT, `upload_file_type` TEXT, `upload_file_api_address` TEXT, `upload_file_aliyun_oss_domain` TEXT, `upload_file_aliyun_oss_name` TEXT, `upload_file_aliyun_access_id` TEXT, `upload_file_aliyun_access_key` TEXT, `default_kaibo_title` TEXT)");
                db.c("CREATE TABLE IF NOT EXISTS `table_province` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `code` TEXT, `pinyin` TEXT, `provinceid` TEXT)");
                // With ON DELETE CASCADE, deleting a province removes its cities, and through
                // table_district their districts. This only happens while foreign_keys is ON,
                // which c sets.
                db.c("CREATE TABLE IF NOT EXISTS `table_city` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `province_id` INTEGER NOT NULL, `province_name` TEXT, `name` TEXT, `code` TEXT, `cityid` TEXT, FOREIGN KEY(`province_id`) REFERENCES `table_province`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The index on the child key column lets cascade deletes and lookups by
                // province_id avoid scanning all of table_city.
                db.c("CREATE  INDEX `index_table_city_province_id` ON `table_city` (`province_id`)");
                db.c("CREATE TABLE IF NOT EXISTS `table_district` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `city_id` INTEGER NOT NULL, `city_name` TEXT, `name` TEXT, `code` TEXT, `districtid` TEXT, FOREIGN KEY(`city_id`) REFERENCES `table_city`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.c("CREATE  INDEX `index_table_district_city_id` ON `table_district` (`city_id`)");
                db.c("CREATE TABLE IF NOT EXISTS `table_city_all` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `code` TEXT, `pinyin` TEXT, `cityid` TEXT)");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id with OR REPLACE keeps a single row here. The hash must equal the
                // string handed to the helper below it.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cfb7c7ed9bee02f0e215c14421e74227\")");
            }

            // Drops the five tables and leaves room_master_table in place.
            @Override
            public void a(d db) {
                db.c("DROP TABLE IF EXISTS `AppConfig`");
                db.c("DROP TABLE IF EXISTS `table_province`");
                db.c("DROP TABLE IF EXISTS `table_city`");
                db.c("DROP TABLE IF EXISTS `table_district`");
                db.c("DROP TABLE IF EXISTS `table_city_all`");
            }

            // Calls a(db) on each entry of b_3 in list order. A null list means nothing runs.
            @Override
            protected void d(d db) {
                if (AppDataBase_Impl.this.b_3 != null) {
                    int size = AppDataBase_Impl.this.b_3.size();
                    for (int i = 0; i < size; ++i) {
                        ((v.b) AppDataBase_Impl.this.b_3.get(i)).a(db);
                    }
                }
            }

            // Order matters here. Field a is set and foreign keys are turned on before a(db) and
            // the b_3 entries run, so anything they execute already has cascades enforced.
            @Override
            public void c(d db) {
                AppDataBase_Impl.this.a = db;
                // SQLite leaves foreign keys off on each new connection. Without this line the
                // CASCADE rules on table_city and table_district never fire.
                db.c("PRAGMA foreign_keys = ON");
                AppDataBase_Impl.this.a(db);
                if (AppDataBase_Impl.this.b_3 != null) {
                    int size = AppDataBase_Impl.this.b_3.size();
                    for (int i = 0; i < size; ++i) {
                        ((v.b) AppDataBase_Impl.this.b_3.get(i)).b(db);
                    }
                }
            }

            // Compares each table's expected shape with what the file actually holds, and throws
            // IllegalStateException at the first mismatch. A file whose tables differ therefore
            // fails on open, not during a later query.
            @Override
            protected void e(d db) {
                HashMap<String, android.arch.persistence.room.c.b.a_2> appConfigColumns = new HashMap<>(16);
                // true marks exactly the columns declared NOT NULL in the CREATE statement, and id
                // alone gets 1 as its last argument. Every entry must match the SQL text, or the
                // check below throws.
                appConfigColumns.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                appConfigColumns.put("chongzhi_bili", new android.arch.persistence.room.c.b.a_2("chongzhi_bili", "REAL", true, 0));
                appConfigColumns.put("balance_name", new android.arch.persistence.room.c.b.a_2("balance_name", "TEXT", false, 0));
                appConfigColumns.put("point_name", new android.arch.persistence.room.c.b.a_2("point_name", "TEXT", false, 0));
                appConfigColumns.put("need_person_verify", new android.arch.persistence.room.c.b.a_2("need_person_verify", "TEXT", false, 0));
                appConfigColumns.put("kefu_phone_number", new android.arch.persistence.room.c.b.a_2("kefu_phone_number", "TEXT", false, 0));
                appConfigColumns.put("quanfu_hongbao_price", new android.arch.persistence.room.c.b.a_2("quanfu_hongbao_price", "TEXT", false, 0));
                appConfigColumns.put("flymsg_price", new android.arch.persistence.room.c.b.a_2("flymsg_price", "TEXT", false, 0));
                appConfigColumns.put("announce_price", new android.arch.persistence.room.c.b.a_2("announce_price", "TEXT", false, 0));
                appConfigColumns.put("upload_file_type", new android.arch.persistence.room.c.b.a_2("upload_file_type", "TEXT", false, 0));
                appConfigColumns.put("upload_file_api_address", new android.arch.persistence.room.c.b.a_2("upload_file_api_address", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_oss_domain", new android.arch.persistence.room.c.b.a_2("upload_file_aliyun_oss_domain", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_oss_name", new android.arch.persistence.room.c.b.a_2("upload_file_aliyun_oss_name", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_access_id", new android.arch.persistence.room.c.b.a_2("upload_file_aliyun_access_id", "TEXT", false, 0));
                appConfigColumns.put("upload_file_aliyun_access_key", new android.arch.persistence.room.c.b.a_2("upload_file_aliyun_access_key", "TEXT", false, 0));
                appConfigColumns.put("default_kaibo_title", new android.arch.persistence.room.c.b.a_2("default_kaibo_title", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.c.b.b_2> appConfigForeignKeys = new HashSet<>(0);
                HashSet<android.arch.persistence.room.c.b.d> appConfigIndices = new HashSet<>(0);
                android.arch.persistence.room.c.b appConfigExpected = new android.arch.persistence.room.c.b("AppConfig", appConfigColumns, appConfigForeignKeys, appConfigIndices);
                android.arch.persistence.room.c.b appConfigFound = android.arch.persistence.room.c.b.a(db, "AppConfig");
                // Any difference between the two shapes stops the open. The message prints both
                // shapes so the difference can be read off.
                if (!appConfigExpected.equals(appConfigFound)) {
                    throw new IllegalStateException("Migration didn't properly handle AppConfig(com.bratetix.onetwo.db.appconfig.AppConfig).\n"
                            + " Expected:\n" + appConfigExpected + "\n Found:\n" + appConfigFound);
                }
                // Built the same way for table_province. This table has no foreign keys or
                // indexes, so both sets stay empty.
                HashMap<String, android.arch.persistence.room.c.b.a_2> ProvinceColumns = new HashMap<>(5);
                ProvinceColumns.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                ProvinceColumns.put("name", new android.arch.persistence.room.c.b.a_2("name", "TEXT", false, 0));
                ProvinceColumns.put("code", new android.arch.persistence.room.c.b.a_2("code", "TEXT", false, 0));
                ProvinceColumns.put("pinyin", new android.arch.persistence.room.c.b.a_2("pinyin", "TEXT", false, 0));
                ProvinceColumns.put("provinceid", new android.arch.persistence.room.c.b.a_2("provinceid", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.c.b.b_2> ProvinceForeignKeys = new HashSet<>(0);
                HashSet<android.arch.persistence.room.c.b.d> ProvinceIndices = new HashSet<>(0);
                android.arch.persistence.room.c.b ProvinceExpected = new android.arch.persistence.room.c.b("table_province", ProvinceColumns, ProvinceForeignKeys, ProvinceIndices);
                android.arch.persistence.room.c.b ProvinceFound = android.arch.persistence.room.c.b.a(db, "table_province");
                if (!ProvinceExpected.equals(ProvinceFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_province(com.bratetix.onetwo.db.city.ProvinceTable).\n"
                            + " Expected:\n" + ProvinceExpected + "\n Found:\n" + ProvinceFound);
                }

                HashMap<String, android.arch.persistence.room.c.b.a_2> CityColumns = new HashMap<>(6);
                CityColumns.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                CityColumns.put("province_id", new android.arch.persistence.room.c.b.a_2("province_id", "INTEGER", true, 0));
                CityColumns.put("province_name", new android.arch.persistence.room.c.b.a_2("province_name", "TEXT", false, 0));
                CityColumns.put("name", new android.arch.persistence.room.c.b.a_2("name", "TEXT", false, 0));
                CityColumns.put("code", new android.arch.persistence.room.c.b.a_2("code", "TEXT", false, 0));
                CityColumns.put("cityid", new android.arch.persistence.room.c.b.a_2("cityid", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.c.b.b_2> CityForeignKeys = new HashSet<>(1);
                // CASCADE and NO ACTION are the delete and update actions from the CREATE
                // statement. They link province_id to id in table_province.
                CityForeignKeys.add(new android.arch.persistence.room.c.b.b_2("table_province", "CASCADE", "NO ACTION", Arrays.asList("province_id"), Arrays.asList("id")));
                HashSet<android.arch.persistence.room.c.b.d> CityIndices = new HashSet<>(1);
                // false matches the plain CREATE INDEX, which is not UNIQUE.
                CityIndices.add(new android.arch.persistence.room.c.b.d("index_table_city_province_id", false, Arrays.asList("province_id")));
                android.arch.persistence.room.c.b CityExpected = new android.arch.persistence.room.c.b("table_city", CityColumns, CityForeignKeys, CityIndices);
                android.arch.persistence.room.c.b CityFound = android.arch.persistence.room.c.b.a(db, "table_city");
                if (!CityExpected.equals(CityFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_city(com.bratetix.onetwo.db.city.CityTable).\n"
                            + " Expected:\n" + CityExpected + "\n Found:\n" + CityFound);
                }

                HashMap<String, android.arch.persistence.room.c.b.a_2> DistrictColumns = new HashMap<>(6);
                DistrictColumns.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                DistrictColumns.put("city_id", new android.arch.persistence.room.c.b.a_2("city_id", "INTEGER", true, 0));
                DistrictColumns.put("city_name", new android.arch.persistence.room.c.b.a_2("city_name", "TEXT", false, 0));
                DistrictColumns.put("name", new android.arch.persistence.room.c.b.a_2("name", "TEXT", false, 0));
                DistrictColumns.put("code", new android.arch.persistence.room.c.b.a_2("code", "TEXT", false, 0));
                DistrictColumns.put("districtid", new android.arch.persistence.room.c.b.a_2("districtid", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.c.b.b_2> DistrictForeignKeys = new HashSet<>(1);
                // This mirrors the city check one level down: city_id links to id in table_city
                // with the same delete and update actions.
                DistrictForeignKeys.add(new android.arch.persistence.room.c.b.b_2("table_city", "CASCADE", "NO ACTION", Arrays.asList("city_id"), Arrays.asList("id")));
                HashSet<android.arch.persistence.room.c.b.d> DistrictIndices = new HashSet<>(1);
                DistrictIndices.add(new android.arch.persistence.room.c.b.d("index_table_district_city_id", false, Arrays.asList("city_id")));
                android.arch.persistence.room.c.b DistrictExpected = new android.arch.persistence.room.c.b("table_district", DistrictColumns, DistrictForeignKeys, DistrictIndices);
                android.arch.persistence.room.c.b DistrictFound = android.arch.persistence.room.c.b.a(db, "table_district");
                if (!DistrictExpected.equals(DistrictFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_district(com.bratetix.onetwo.db.city.DistrictTable).\n"
                            + " Expected:\n" + DistrictExpected + "\n Found:\n" + DistrictFound);
                }

                HashMap<String, android.arch.persistence.room.c.b.a_2> CityAllColumns = new HashMap<>(5);
                CityAllColumns.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                CityAllColumns.put("name", new android.arch.persistence.room.c.b.a_2("name", "TEXT", false, 0));
                CityAllColumns.put("code", new android.arch.persistence.room.c.b.a_2("code", "TEXT", false, 0));
                CityAllColumns.put("pinyin", new android.arch.persistence.room.c.b.a_2("pinyin", "TEXT", false, 0));
                CityAllColumns.put("cityid", new android.arch.persistence.room.c.b.a_2("cityid", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.c.b.b_2> CityAllForeignKeys = new HashSet<>(0);
                HashSet<android.arch.persistence.room.c.b.d> CityAllIndices = new HashSet<>(0);
                android.arch.persistence.room.c.b CityAllExpected = new android.arch.persistence.room.c.b("table_city_all", CityAllColumns, CityAllForeignKeys, CityAllIndices);
                android.arch.persistence.room.c.b CityAllFound = android.arch.persistence.room.c.b.a(db, "table_city_all");
                if (!CityAllExpected.equals(CityAllFound)) {
                    throw new IllegalStateException("Migration didn't properly handle table_city_all(com.bratetix.onetwo.db.city.CityAllTable).\n"
                            + " Expected:\n" + CityAllExpected + "\n Found:\n" + CityAllFound);
                }
            }
        }, "cfb7c7ed9bee02f0e215c14421e74227");
        // The helper built above travels with configuration.b and configuration.c. configuration.a
        // turns them into the value this method returns.
        android.arch.persistence.a.e.b configBuilder = android.arch.persistence.a.e.b.a(configuration.b)
                .a(configuration.c)
                .a(openHelper)
                .a();
        return configuration.a.a(configBuilder);
    }

    @Override
    protected o c() {
        // Names the same five tables that b creates, leaving out room_master_table. A new table
        // must be added here as well as to the SQL and the checks.
        return new o(this, "AppConfig", "table_province", "table_city", "table_district", "table_city_all");
    }

    /**
     * Created lazily, at most once. volatile ensures that a thread reading it outside the lock
     * sees a fully built instance.
     */
    private volatile DistrictDao provinceDao;

    @Override
    public DistrictDao provinceDao() {
        if (provinceDao != null) {
            return provinceDao;
        } else {
            // The check is repeated under the lock so that two threads racing on the first call
            // still create only one DistrictDaoImpl.
            synchronized (this) {
                if (provinceDao == null) {
                    provinceDao = new DistrictDaoImpl(this);
                }
                return provinceDao;
            }
        }
    }

    /**
     * Same lazy single-instance pattern as provinceDao, here building CityDao_Impl.
     */
    private volatile CityDao cityDao;

    @Override
    public CityDao cityDao() {
        if (cityDao != null) {
            return cityDao;
        } else {
            synchronized (this) {
                if (cityDao == null) {
                    cityDao = new CityDao_Impl(this);
                }
                return cityDao;
            }
        }
    }

    /**
     * Same pattern, here building CityAllDao_Impl.
     */
    private volatile CityAllDao districtDao;

    @Override
    public CityAllDao districtDao() {
        if (districtDao != null) {
            return districtDao;
        } else {
            synchronized (this) {
                if (districtDao == null) {
                    districtDao = new CityAllDao_Impl(this);
                }
                return districtDao;
            }
        }
    }

    /**
     * Same pattern, here building ProvinceDaoImpl.
     */
    private volatile ProvinceDao cityAllDao;

    @Override
    public ProvinceDao cityAllDao() {
        if (cityAllDao != null) {
            return cityAllDao;
        } else {
            synchronized (this) {
                if (cityAllDao == null) {
                    cityAllDao = new ProvinceDaoImpl(this);
                }
                return cityAllDao;
            }
        }
    }
}
