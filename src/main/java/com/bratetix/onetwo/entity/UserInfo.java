/*
 * Holds a user's profile, almost all of it as Strings, and adds helpers that turn those strings
 * into numbers, flags and display text. Status checks put the constant code first in equals, so a
 * null field reads as false or falls through to a default. The verification text methods look up
 * strings in the Resources they are given.
 */
package com.bratetix.onetwo.entity;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bratetix.onetwo.R;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String emotion;
    public String userid;
    public String token;
    public String nickname;
    public String usernumber;
    public String avatar;
    public String gender;
    public String birthday;
    public String totalcost;
    public String totalpoint;
    public String totalintegral;
    public String balance;
    public String constellation;
    public String job;
    public String follow_num;
    public String fans_num;
    public String unique_id;
    public String vip_util;
    public String hometown_province;
    public String hometown_city;
    public String rank_id;
    public String bindmobile;
    public String age;
    public String exp;
    public String point;
    public String is_no_play;
    public String person_verify;
    public String person_verify2;
    public String tuijianrentip;// 为1时须填写推荐人才能退出推荐页
    public String tuijianren;
    public String update_avatar_time;
    public String push_video_add;
    public String push_video_add2;
    public String isrootuser;// 是否为根用户 1是
    public WXOAuth wxOAuth;//微信授权数据
    public String summary;
    public String guizhu;
    public boolean ispushon;
    public String qr_code;
    public String qr_link;
    public String ww_count;

    public String live_banner;


    /**
     * Null or empty gives 0. Any other value must parse as an int, so a value like "2a" makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getGuiZhuLevel() {
        return TextUtils.isEmpty(guizhu) ? 0 : Integer.valueOf(guizhu);
    }

    /**
     * Codes "1" to "12" map in order to twelve fixed Chinese sign names. Any other value, null
     * included, is returned unchanged, so "13" returns "13".
     */
    public String getConstellation() {
        if ("1".equals(constellation)) {
            return "白羊座";
        } else if ("2".equals(constellation)) {
            return "金牛座";
        } else if ("3".equals(constellation)) {
            return "双子座";
        } else if ("4".equals(constellation)) {
            return "巨蟹座";
        } else if ("5".equals(constellation)) {
            return "狮子座";
        } else if ("6".equals(constellation)) {
            return "处女座";
        } else if ("7".equals(constellation)) {
            return "天秤座";
        } else if ("8".equals(constellation)) {
            return "天蝎座";
        } else if ("9".equals(constellation)) {
            return "射手座";
        } else if ("10".equals(constellation)) {
            return "摩羯座";
        } else if ("11".equals(constellation)) {
            return "水瓶座";
        } else if ("12".equals(constellation)) {
            return "双鱼座";
        } else {
            return constellation;
        }
    }

    /**
     * Either condition alone is enough: usernumber exactly "10000", or isrootuser equal to "1".
     */
    public boolean isRootUser() {
        return "10000".equals(usernumber) || "1".equals(isrootuser);
    }

    /**
     * Any parse failure, including a null or non-numeric vip_util such as "abc", is swallowed and
     * leaves the result at 0.
     */
    public long getVipTimeUtilLong() {
        long vipTime = 0;
        try {
            vipTime = Long.valueOf(vip_util);
        } catch (Exception e) {
        }
        return vipTime;
    }

    /**
     * Parses follow_num; a null or unparsable value gives 0 instead of throwing.
     */
    public int getFavNumInt() {
        int favNum = 0;
        try {
            favNum = Integer.valueOf(follow_num);
        } catch (Exception e) {

        }
        return favNum;
    }

    /**
     * person_verify code "2" makes isVerifing true and code "3" makes isVerified true; the next
     * pair of methods test person_verify2 the same way.
     */
    public boolean isVerifing() {
        return "2".equals(person_verify);
    }

    public boolean isVerified() {
        return "3".equals(person_verify);
    }

    public boolean isPVerifing() {
        return "2".equals(person_verify2);
    }

    public boolean isPVerified() {
        return "3".equals(person_verify2);
    }

    /**
     * Starts from Edit_txt_19, so null and unknown codes like "5" keep it, as do "0" and "1";
     * codes "2", "3" and "4" pick Edit_txt_20, 21 and 22.
     */
    public String getVerify_Txt(Resources resource) {
        String txt = resource.getString(R.string.Edit_txt_19);
        if ("0".equals(person_verify) || "1".equals(person_verify)) {
            txt = resource.getString(R.string.Edit_txt_19);
        } else if ("2".equals(person_verify)) {
            txt = resource.getString(R.string.Edit_txt_20);
        } else if ("3".equals(person_verify)) {
            txt = resource.getString(R.string.Edit_txt_21);
        } else if ("4".equals(person_verify)) {
            txt = resource.getString(R.string.Edit_txt_22);
        }
        return txt;
    }

    /**
     * Same code-to-text mapping as getVerify_Txt, but applied to person_verify2.
     */
    public String getPverify_Txt(Resources resource) {
        String txt = resource.getString(R.string.Edit_txt_19);
        if ("0".equals(person_verify2) || "1".equals(person_verify2)) {
            txt = resource.getString(R.string.Edit_txt_19);
        } else if ("2".equals(person_verify2)) {
            txt = resource.getString(R.string.Edit_txt_20);
        } else if ("3".equals(person_verify2)) {
            txt = resource.getString(R.string.Edit_txt_21);
        } else if ("4".equals(person_verify2)) {
            txt = resource.getString(R.string.Edit_txt_22);
        }
        return txt;
    }

    /**
     * False only when tuijianrentip is "1" and tuijianren is empty. For example, tip "1" with
     * tuijianren "" gives false, tip "1" with "abc" gives true, and a null tip gives true.
     */
    public boolean canExitFromRecommentPage() {
        return !"1".equals(tuijianrentip) || !TextUtils.isEmpty(tuijianren);
    }


    /**
     * Ignores tuijianrentip: the result is true whenever tuijianren is null or empty.
     */
    public boolean shouldShowRecommendPage() {
        return TextUtils.isEmpty(tuijianren);
    }

    public boolean isNoPlay() {
        return "1".equals(is_no_play);
    }
}
