/*
 * Serializable user record, all strings, that builds one composite sortvalue from vip level, rich
 * level, total cost and user number and then caches it.
 */
package com.bratetix.onetwo.pojo.room;

import android.text.TextUtils;

import java.io.Serializable;

public class RoomRecord implements Serializable {
    public String userid;
    public String nickname;
    public String update_avatar_time;
    public String usernumber;
    public String totalcost;
    public String richlevel;
    public String clantype;
    public String medalname;
    public String medalvalid;
    public String viplevel;
    public String usertype;
    public String anum;
    public String guard_time;
    public String guizhu;
    public String tietiao;


    public String sortvalue;

    /**
     * The value is built only while sortvalue is empty and is reused after that, so later field
     * changes are not reflected. For example, viplevel "3", richlevel "5", totalcost "100" and
     * usernumber "1000" give "3,|5,|100,|2147482647", because Integer.MAX_VALUE minus 1000 is
     * 2147482647; a smaller usernumber gives a larger last part. A null or non-numeric usernumber
     * makes Long.valueOf throw NumberFormatException, and a null level or cost shows up as "null".
     */
    public String getSortvalue() {
        if (TextUtils.isEmpty(sortvalue)) {
            sortvalue = viplevel + ",|" + richlevel + ",|" + totalcost + ",|" + (Integer.MAX_VALUE - Long.valueOf(usernumber));
        }
        return sortvalue;
    }

}
