package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "getPrivateMessage": fromid is the raw chatuserinfo of the sender.
 */
public class PrivateMsg implements Serializable {
    private String fromid;
    private String content;

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
