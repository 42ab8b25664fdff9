/*
 * Serializable event pairing a userid with its isfollow flag; FanListFragment both posts and
 * receives it.
 */
package com.bratetix.onetwo.module.user;

import java.io.Serializable;

public class FollowEvent implements Serializable {

    public String userid;
    public String isfollow;

    public FollowEvent(String userid, String isfollow) {
        this.userid = userid;
        this.isfollow = isfollow;
    }
}
