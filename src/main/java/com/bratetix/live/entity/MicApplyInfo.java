package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "microom_on_apply": a user asks for a mic seat.
 */
public class MicApplyInfo implements Serializable {
    public String usernumber;
    public String username;
    public String from_userid;
}
