package com.bratetix.live.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Room socket sendGiftResult "SGG": a gift was sent. Besides the gift and the two users it
 * carries the sender's balance left (fromyue), the receiver's points and balance (topoint,
 * toyueadd, toyue), the lucky-gift multiple and money, the combo count (attach) and the local
 * receive time. giftname, isflash and flashscale are filled in later by the views.
 */
public class SGGInfo implements Serializable {
    private String giftid;
    private String giftname;
    private String giftimg;
    private String giftcount;
    private String giftflash;
    private String toid;
    private String toname;
    private String fromid;
    private String fromlevel;
    private String fromname;
    private String reward_multiple;
    private String reward_money;
    private String fromyue;
    private String topoint;
    private String toyueadd;
    private String toyue;
    private String img;
    private String imgh;
    private String attach;
    private long time;
    private float flashscale;
    /** Whether the gift has a local flash animation (config.ini in its unzipped folder). */
    private boolean isflash;
    /** The sender's avatar version; the frame carries none, so it stays null. */
    private String update_avatar_time;

    public String getGiftid() {
        return giftid;
    }

    public void setGiftid(String giftid) {
        this.giftid = giftid;
    }

    public String getGiftname() {
        return giftname;
    }

    public void setGiftname(String giftname) {
        this.giftname = giftname;
    }

    public String getGiftimg() {
        return giftimg;
    }

    public void setGiftimg(String giftimg) {
        this.giftimg = giftimg;
    }

    public String getGiftcount() {
        return giftcount;
    }

    public void setGiftcount(String giftcount) {
        this.giftcount = giftcount;
    }

    public String getGiftflash() {
        return giftflash;
    }

    public void setGiftflash(String giftflash) {
        this.giftflash = giftflash;
    }

    public String getToid() {
        return toid;
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getFromlevel() {
        return fromlevel;
    }

    public void setFromlevel(String fromlevel) {
        this.fromlevel = fromlevel;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public String getReward_multiple() {
        return reward_multiple;
    }

    public void setReward_multiple(String reward_multiple) {
        this.reward_multiple = reward_multiple;
    }

    public String getReward_money() {
        return reward_money;
    }

    public void setReward_money(String reward_money) {
        this.reward_money = reward_money;
    }

    public String getFromyue() {
        return fromyue;
    }

    public void setFromyue(String fromyue) {
        this.fromyue = fromyue;
    }

    public String getTopoint() {
        return topoint;
    }

    public void setTopoint(String topoint) {
        this.topoint = topoint;
    }

    public String getToyueadd() {
        return toyueadd;
    }

    public void setToyueadd(String toyueadd) {
        this.toyueadd = toyueadd;
    }

    public String getToyue() {
        return toyue;
    }

    public void setToyue(String toyue) {
        this.toyue = toyue;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgh() {
        return imgh;
    }

    public void setImgh(String imgh) {
        this.imgh = imgh;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getFlashscale() {
        return flashscale;
    }

    public void setFlashscale(float flashscale) {
        this.flashscale = flashscale;
    }

    public boolean isflash() {
        return isflash;
    }

    public void setIsflash(boolean isflash) {
        this.isflash = isflash;
    }

    public String getUpdate_avatar_time() {
        return update_avatar_time;
    }

    /**
     * A gift the room shows (banner, animation) names a gift and its picture; a record without
     * them is only written as a chat line.
     */
    public boolean isValiedGift() {
        return !TextUtils.isEmpty(giftid) && !TextUtils.isEmpty(giftimg);
    }
}
