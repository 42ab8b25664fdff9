package com.bratetix.onetwo.db;

import android.arch.persistence.room.d;
import android.arch.persistence.room.v;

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
 * The five tables listed here are the ones AppDataBase_Impl creates and checks; b = 5 holds the
 * same 5 given to its open helper.
 */
@d(a = {AppConfig.class, ProvinceTable.class, CityTable.class, DistrictTable.class, CityAllTable.class}//多个表使用逗号分隔
        , b = 5, c = false)
public abstract class AppDataBase extends v {

    public abstract DistrictDao provinceDao();

    public abstract CityDao cityDao();

    public abstract CityAllDao districtDao();

    public abstract ProvinceDao cityAllDao();

}
