/*
 * Stand-in for the AMap search SDK's district search (com.amap.api.services.district), which no
 * registry serves. Only the members the app calls are written.
 */
package com.amap.api.services.district;

import java.util.List;

/**
 * A region: its name, its administrative code and the regions one level down.
 */
public class DistrictItem {

    private final String name;
    private final String adcode;
    private final List<DistrictItem> subDistrict;

    DistrictItem(String name, String adcode, List<DistrictItem> subDistrict) {
        this.name = name;
        this.adcode = adcode;
        this.subDistrict = subDistrict;
    }

    public String getName() {
        return name;
    }

    public String getAdcode() {
        return adcode;
    }

    public List<DistrictItem> getSubDistrict() {
        return subDistrict;
    }
}
