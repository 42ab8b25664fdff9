/*
 * Serializable chat-room message entry: a type code, display text and user and image details. The
 * styled content field is transient, so writeObject and readObject carry it as a plain string
 * after the default fields, dropping any spans.
 */
package com.bratetix.onetwo.widget.view.roommsg;

import android.text.SpannableString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RoomMsgItem implements Serializable {
    public static final int PUB = 0;
    public static final int SYS = 1;
    public static final int ALERT = 2;
    public static final int SKK = 3;
    public static final int SGG = 4;
    public static final int SFM = 5;
    public static final int SAN = 6;
    public static final int WELCOME = 7;
    public static final int BYE = 8;

    public int type;// 0普通发言，1系统广播，2系统警告alert，3踢出房间，4飞屏礼物，5发弹幕
    public transient SpannableString content;
    public String costumImg;
    public float costumImgh;
    public String level;
    public String userid;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(content == null ? null : content.toString());
    }

    /**
     * Reads the extra string in the order it was written; null stays null, other text is rewrapped
     * without spans.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        content = text == null ? null : new SpannableString(text);
    }
}
