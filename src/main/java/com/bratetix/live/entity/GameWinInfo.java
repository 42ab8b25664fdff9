package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "gamewintip": the gift offered after a game win, with its image and price.
 */
public class GameWinInfo implements Serializable {
    private String giftid;
    private String giftimg;
    private String giftprice;

    public String getGiftid() {
        return giftid;
    }

    public void setGiftid(String giftid) {
        this.giftid = giftid;
    }

    public String getGiftimg() {
        return giftimg;
    }

    public void setGiftimg(String giftimg) {
        this.giftimg = giftimg;
    }

    public String getGiftprice() {
        return giftprice;
    }

    public void setGiftprice(String giftprice) {
        this.giftprice = giftprice;
    }
}
