package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "gettopall": the raw leaderboard JSON text.
 */
public class GetTopAllInfo implements Serializable {
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
