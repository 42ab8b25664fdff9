/*
 * Live room listing entry with the anchor User, location and coordinates as strings, four image
 * slots, a YingXiang list, a viewer count and a pay-mode flag.
 */
package com.bratetix.onetwo.pojo.home;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveItem implements Serializable {
    public String id;
    public String endtime;
    public String location;
    public String lng;
    public String lat;
    public ArrayList<YingXiang> yinxiang;
    public String img1;
    public String img2;
    public String img3;
    public String img4;
    public String people_num;
    public User anchor;
    public String isPayMode;

    /**
     * Only the exact strings "1" and "2" count as pay mode; null or any other value returns false.
     */
    public boolean isPayMode() {
        return "1".equals(isPayMode) || "2".equals(isPayMode);
    }
}
