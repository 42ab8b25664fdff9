/*
 * Stand-in for the AMap search SDK's district search (com.amap.api.services.district), which no
 * registry serves. Only the members the app calls are written.
 */
package com.amap.api.services.district;

/**
 * What to search: a region's name, e.g. "中国", a province or a city.
 */
public class DistrictSearchQuery {

    String keywords;

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /** Whether to add each region's boundary; the stand-in's data has none. */
    public void setShowBoundary(boolean showBoundary) {
    }
}
