package com.bratetix.onetwo.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.bratetix.onetwo.db.appconfig.AppConfig;
import com.bratetix.onetwo.db.city.CityAllDao;
import com.bratetix.onetwo.db.city.CityAllTable;
import com.bratetix.onetwo.db.city.CityDao;
import com.bratetix.onetwo.db.city.CityTable;
import com.bratetix.onetwo.db.city.DistrictDao;
import com.bratetix.onetwo.db.city.DistrictTable;
import com.bratetix.onetwo.db.city.ProvinceDao;
import com.bratetix.onetwo.db.city.ProvinceTable;

/**
 * The five tables listed here are the ones AppDataBase_Impl creates and checks; version = 5 is the
 * same 5 given to its open helper.
 */
@Database(entities = {AppConfig.class, ProvinceTable.class, CityTable.class, DistrictTable.class, CityAllTable.class}//多个表使用逗号分隔
        , version = 5, exportSchema = false)
public abstract class AppDataBase extends RoomDatabase {

    public abstract ProvinceDao provinceDao();

    public abstract CityDao cityDao();

    public abstract DistrictDao districtDao();

    public abstract CityAllDao cityAllDao();

}
