/*
 * One entry of the room user list, filled from the getuserlist response or built from a join
 * message. getSortvalue supplies the key RoomUserListRL sorts by.
 */
package com.bratetix.onetwo.widget.view.roomuser;

import android.text.TextUtils;

import java.io.Serializable;

public class RoomUser implements Serializable {
    public String userid;
    public String nickname;
    public String richlevel;// 用户财富等级
    public String viplevel;// Vip等级
    public String usertype;// 用户身份
    public String update_avatar_time;
    public String totalcost;
    public String anum;//用户靓号
    public String tietiao;//用户贴条
    public String usernumber;
    public String medalname;//用户勋章名称
    public String medalvalid;//用户勋章有效期
    public String guizhu;//用户是否守护该主播
    public String guard_time;//守护到期时间
    public String clantype;//家族权限
    public String sortvalue;

    // 排序依据：vip等级、财富等级、消费，再按用户号升序
    public String getSortvalue() {
        // Built once and then cached. Null fields become "null", which the comparator reads as 0.
        // For example, vip "2", rich "5", cost "300" and usernumber 1000 give
        // "2,|5,|300,|2147482647". usernumber must parse as a long.
        if (TextUtils.isEmpty(sortvalue)) {
            sortvalue = viplevel + ",|" + richlevel + ",|" + totalcost + ",|" + (Integer.MAX_VALUE - Long.valueOf(usernumber));
        }
        return sortvalue;
    }
}
