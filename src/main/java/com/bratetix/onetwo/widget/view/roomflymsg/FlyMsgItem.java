/*
 * Serializable data record for one flying room message. type takes one of the DANMU, LABA or
 * HONGBAO constants (0, 1, 2). The other public fields carry text, a list of MColor entries,
 * sizes, padding, avatar placement and background sources, with no logic of their own.
 */
package com.bratetix.onetwo.widget.view.roomflymsg;

import java.io.Serializable;
import java.util.ArrayList;

public class FlyMsgItem implements Serializable {
    public static final int DANMU = 0;
    public static final int LABA = 1;
    public static final int HONGBAO = 2;

    public long staytime;
    public String roomnumber;
    public String skiproomnumber;
    public String uuid;
    public int type;//0弹幕，1喇叭,2红包通知
    public boolean success; //处理是否成功
    public float positiony;//放在y轴的百分比位置
    public String avatar;
    public String msg;
    public String txtcolor;//文字颜色
    public float txtsize;//文字大小
    public int paddingtop;
    public int paddingleft;
    public int paddingright;
    public int avatarsize;//图标大小
    public int nl;
    public int nr;
    public int nt;
    public int nb;
    public int avatar_marleft;
    public int avatar_martop;
    public String filename;
    public ArrayList<MColor> colors;
    public String bg_file;
    public String bg_url;
}
