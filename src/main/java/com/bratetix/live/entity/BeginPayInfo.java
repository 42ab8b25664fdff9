package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "beginPayMode": the room now charges by time, at this price.
 */
public class BeginPayInfo implements Serializable {
    private String price;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
