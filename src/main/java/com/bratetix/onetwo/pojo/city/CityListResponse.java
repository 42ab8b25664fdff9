/*
 * Reply whose data holds the list of City region records.
 */
package com.bratetix.onetwo.pojo.city;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class CityListResponse extends ResponseResult {
    public ArrayList<City> data;
}
