/*
 * Carries no data; posting it signals that the city lists have loaded.
 */
package com.bratetix.onetwo.module.city;

import java.io.Serializable;

/**
 * 城市列表数据
 *
 */
public class CityListData implements Serializable {

    public CityListData() {

    }
}
