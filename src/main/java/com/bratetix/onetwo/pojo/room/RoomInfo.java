/*
 * Serializable record of a user together with their room settings, where nearly every value,
 * numbers and flags included, is stored as a string and img_list is the only nested list. Three
 * helpers turn raw fields into answers: isPayMode tests the isPayMode string, isLiving tests
 * endtime, and isAudioRoom reads no field at all. The string tests are exact, so a pay mode of
 * "01" does not count as "1".
 */
package com.bratetix.onetwo.pojo.room;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class RoomInfo implements Serializable {

    public String userid;
    public String username;
    public String accountfrom;
    public String showtitle;
    public String background;
    public String bgtype;
    public String isshow;
    public String isshowing;
    public String skin;
    public String showid;
    public String roomnumber;
    public String isfav;
    public String ordernum;
    public String isblock;
    public String lahei;
    /**
     * isLiving() decides only on whether this value is empty; its content is never parsed here.
     */
    public String endtime;
    public String avatar;
    public String update_avatar_time;
    public String starttime;
    public String totalshowtime;
    public String usertype;
    public String usernumber;
    public String isPayMode;
    public String totalcost;
    public String point;
    public String gamemoney;
    public String isphone;
    public String password;
    public String birthday;
    public String lastlogin;
    public String lastloginip;
    public String province;
    public String city;
    public String nickname;
    public String richlevel;
    public String starlevel;
    public String viplevel;
    public String nextrich;
    public String nextstar;
    public String nextstarJ;
    public String nextrichJ;
    public String regtime;
    public String gender;
    public String snsid;
    public String unionid;
    public String tizhong;//体重
    public String shengao;//身高
    public String m1;
    public String m2;
    public String m3;
    public String email;
    public String ishongren;//是否红人
    public String gxqm;//个性签名
    public String showercateid;
    public String totalpoint;
    public String islianghao;//是否是靓号
    public String leaderid;
    public String clanid;//家族id
    public String agentid;//代理id
    public String clanactor;
    public String max_giftstore1;
    public String continuou_login;//连续登录天数
    public String max_online_people;//历史最高在线人数
    public String blocklevel;
    public String upload_cover;//上传封面
    public String config_roomnumber;
    public String first_order;
    public String fontstyle;//字体风格
    public String fontcolor;//字体颜色
    public String fontsize;//字体大小
    public String fontweight;//字体粗细
    public String fontfamily;//字体
    public String bottom_url;
    public String game_url;
    public String colorid;
    public String main_mic;
    public String qq;
    public String room_bottom_upload_cover;
    public String room_price;
    public String room_admin;
    public String room_picture;
    public String shoufei;
    public String public_link;
    public String private_link;
    public String public_announce;
    public String private_announce;
    public String is_big_room;
    public String canfindpassword;
    public String balance;
    /**
     * Each RoomAdv in this list carries one image, with its scale and position held as strings.
     */
    public ArrayList<RoomAdv> img_list;
    public String mobile;//手机号
    public String dbzp;
    public String download_video_add;
    public String push_video_add;
    public String pwd;
    public String starshenji;
    public String starshenjiB;
    public String richshenji;
    public String richshenjiB;
    public String medalname;
    public String medalvalid;
    public String toupiaonum;
    public String room_announce;
    /**
     * Five sofa slots follow, each one a triple of userid, num and nickname, numbered 1 to 5.
     */
    public String sofa1userid;//沙发信息
    public String sofa1num;
    public String sofa1nickname;
    public String sofa2userid;
    public String sofa2num;
    public String sofa2nickname;
    public String sofa3userid;
    public String sofa3num;
    public String sofa3nickname;
    public String sofa4userid;
    public String sofa4num;
    public String sofa4nickname;
    public String sofa5userid;
    public String sofa5num;
    public String sofa5nickname;
    public String clantype;
    public String clanname;
    public String secondleaders;
    public String room_top_upload_cover;
    public String room_top;
    public String room_bottom;

    public String room_direct;
    public String bottom_url_height;
    public String touch_height;
    public String yinshen;
    public String yinshen_use;
    public String vip_vailddate;
    /**
     * Each of these flags is paired with a *_vailddate string, and nothing in this class checks
     * those dates.
     */
    public String feiniao;
    public String feiniao_vailddate;
    public String fangti;
    public String fangti_vailddate;//方体有效期
    public String yinshen_vailddate;//隐身有效期
    public String xinren;
    public String xinren_vailddate;
    public String xinshoulibao;
    public String userecord;
    public String video_address_suffix;

    /**
     * True only for the exact strings "1" or "2", so null, "", "0" or "01" all give false. The
     * field and the method can share a name because Java keeps fields and methods in separate
     * namespaces.
     */
    public boolean isPayMode() {
        return "1".equals(isPayMode) || "2".equals(isPayMode);
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so a missing endtime makes this true,
     * while any non-empty text, even whitespace, makes it false.
     */
    public boolean isLiving() {
        return TextUtils.isEmpty(endtime);
    }

    /**
     * Returns false for every instance, whatever the fields hold.
     */
    public boolean isAudioRoom() {
        return false;
    }
}
