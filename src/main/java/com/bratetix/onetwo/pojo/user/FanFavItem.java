/*
 * Record pairing a user and a target user, with an id and timestamps.
 */
package com.bratetix.onetwo.pojo.user;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class FanFavItem implements Serializable {
    public String id;
    public String created_at;
    public String updated_at;

    public User user;
    public User target;

    /**
     * Falls back to target when user is null, and returns null if both are null.
     */
    public User getUser() {
        return user == null ? target : user;
    }

}
