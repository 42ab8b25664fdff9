/*
 * Plain serializable holder for the two identifiers of a user who left; both start null.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "bye": a user who left the room.
 */
public class ByeInfo implements Serializable {
    private String userid;
    /**
     * A second identifier kept beside userid; the class never checks that the two match.
     */
    private String usernumber;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }
}
