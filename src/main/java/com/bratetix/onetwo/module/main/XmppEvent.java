/*
 * A serializable event that travels in an intent extra through XmppReceiver to EventBus, where
 * MainActivity calls open to start the screen its type picks.
 */
package com.bratetix.onetwo.module.main;

import android.content.Context;
import android.content.Intent;

import com.bratetix.onetwo.module.message.chat.ChatActivity;
import com.bratetix.onetwo.module.message.notice.NoticeListActivity;
import com.bratetix.onetwo.module.room.WatchLiveActivity;

import java.io.Serializable;

public class XmppEvent implements Serializable {
    public String userid;
    public String roomnumber;
    public String username;
    public String url;
    /**
     * Holds one of the four constants below. open handles WATCHLIVE, NOTICELIST and CHAT, and any
     * other value starts nothing.
     */
    public int type;
    public static final int WATCHLIVE = 0;//观看直播
    public static final int NOTICELIST = 1;//公告列表
    public static final int CHAT = 2;//聊天
    public static final int WEB = 3;//浏览器

    /** Opens the screen of a tapped notification, for the types that XmppService sets. */
    public void open(Context context) {
        switch (type) {
            case WATCHLIVE:
                Intent intent = new Intent();
                // The watch screen gets only the room number, passed as an extra.
                intent.putExtra("roomnumber", roomnumber);
                WatchLiveActivity.startFrom(context, intent);
                break;
            case NOTICELIST:
                NoticeListActivity.startFrom(context, null);
                break;
            case CHAT:
                ChatActivity.startFrom(context, userid, username);
                break;
        }
    }
}
