package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "lianmai_user" with no user: the seat that was left (0 when unknown).
 */
public class XiaMaiInfo implements Serializable {
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
