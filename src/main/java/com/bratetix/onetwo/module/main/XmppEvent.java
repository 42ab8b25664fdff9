package com.bratetix.onetwo.module.main;

import java.io.Serializable;

public class XmppEvent implements Serializable {
    public String userid;
    public String roomnumber;
    public String username;
    public String url;
    /**
     * Holds one of the four constants below; nothing in this class enforces that.
     */
    public int type;
    public static final int WATCHLIVE = 0;//观看直播
    public static final int NOTICELIST = 1;//公告列表
    public static final int CHAT = 2;//聊天
    public static final int WEB = 3;//浏览器
}
