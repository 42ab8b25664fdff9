/*
 * Stand-in for the AMap search SDK's district search (com.amap.api.services.district), which no
 * registry serves. Only the members the app calls are written.
 */
package com.amap.api.services.district;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Looks up a region by name and returns it with the regions one level down (the country's
 * provinces, a province's cities, a city's districts). The stand-in's server answers from
 * districts.json beside this class on the class path: a tree of {name, adcode, districts}.
 */
public class DistrictSearch {

    private static DistrictItem country;

    private DistrictSearchQuery query;

    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    /**
     * Searches at once (callers run it off the main thread). Every region named exactly as the
     * keywords matches, the higher levels first.
     */
    public DistrictResult searchDistrict() {
        ArrayList<DistrictItem> found = new ArrayList<>();
        Deque<DistrictItem> queue = new ArrayDeque<>();
        queue.add(country());
        while (!queue.isEmpty()) {
            DistrictItem item = queue.poll();
            if (item.getName().equals(query.keywords)) {
                found.add(item);
            }
            queue.addAll(item.getSubDistrict());
        }
        return new DistrictResult(found);
    }

    private static synchronized DistrictItem country() {
        if (country == null) {
            try (InputStream in = DistrictSearch.class.getResourceAsStream("districts.json")) {
                if (in == null) {
                    throw new IllegalStateException("districts.json is not on the class path");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                country = parse(new JSONObject(out.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("districts.json unreadable", e);
            }
        }
        return country;
    }

    private static DistrictItem parse(JSONObject json) throws JSONException {
        List<DistrictItem> sub = new ArrayList<>();
        JSONArray districts = json.optJSONArray("districts");
        for (int i = 0; districts != null && i < districts.length(); i++) {
            sub.add(parse(districts.getJSONObject(i)));
        }
        return new DistrictItem(json.getString("name"), json.getString("adcode"), sub);
    }
}
