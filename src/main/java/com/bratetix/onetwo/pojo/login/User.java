/*
 * User record, itself a ResponseResult, holding mostly string fields plus YingXiang, Oauths and
 * Device lists and a Switchs object. LoginResponse, NoticeItem and the rank and gift records embed
 * it. Numeric-looking values such as fans_num are stored as strings, and getFanNumInt is the one
 * helper here that turns one of them into an int.
 */
package com.bratetix.onetwo.pojo.login;

import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.home.YingXiang;

import java.util.ArrayList;

public class User extends ResponseResult {
    public String userid;
    public String unique_id;
    public String nickname;
    public String birthday;
    public String avatar;
    public String point;
    public String totalpoint;//收到的礼物累计所得
    public String exp;
    /**
     * JF_XNB is a float, unlike the other numeric-looking fields here, which are all strings.
     */
    public float JF_XNB;
    public String emotion;
    public String rank_id;
    public String anchor_rank_id;
    public String constellation;
    public String summary;
    public String job;
    public String ticket;
    public String gender;
    public String pwd;
    public String reg_time;
    public String black_level;
    public String im_uid;
    public String im_sig;
    public String age;
    public String hometown_province;
    public String hometown_city;
    public String total_send_gift;
    public String total_ticket;
    public String ww_count;
    public String person_verify;
    public String room_share_name;
    public String room_share_des;
    public ArrayList<YingXiang> yinxiang;
    public String live_banner;
    public ArrayList<Oauths> oauths;
    public ArrayList<Device> devices;
    public String tuijianren;
    public String tuijianrentip;
    public String is_follow;
    public String vip_util;//vip到期时间
    public String follow_num;//关注数量
    public String fans_num;//粉丝数量
    public String push_video_add;
    public String push_video_add2;
    public Switchs switchs;
    public String isblock; //是否被拉黑
    public String is_no_play;
    public String totalintegral;//积分
    public String guizhu;//贵族
    public String beibei_verify;//被备是否认证
    public String balance;//用户余额
    public String update_avatar_time;//更新头像时间
    public String isrootuser;//是否植物人，0不是，1是
    public String qr_link;//聊天二维码Url
    public String qr_code;//聊天二维码content
    public String haoma;
    public String usernumber;

    /**
     * Parses fans_num into an int and returns 0 whenever parsing throws. Null, empty or non-digit
     * text such as "1.5" gives 0, as do values past Integer.MAX_VALUE such as "3000000000", while
     * "128" gives 128.
     */
    public int getFanNumInt(){
        int num = 0;
        try{
            num = Integer.valueOf(fans_num);
        }catch (Exception e){

        }
        return num;
    }
}
