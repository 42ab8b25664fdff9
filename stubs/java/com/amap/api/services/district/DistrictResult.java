/*
 * Stand-in for the AMap search SDK's district search (com.amap.api.services.district), which no
 * registry serves. Only the members the app calls are written.
 */
package com.amap.api.services.district;

import java.util.ArrayList;

/**
 * The regions a search found, the best match first; empty when none.
 */
public class DistrictResult {

    private final ArrayList<DistrictItem> district;

    DistrictResult(ArrayList<DistrictItem> district) {
        this.district = district;
    }

    public ArrayList<DistrictItem> getDistrict() {
        return district;
    }
}
