/*
 * Blacklist entry linking a user_id to the target User, with update and creation times as strings.
 */
package com.bratetix.onetwo.pojo.blacklist;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class BlackListItem implements Serializable {
    public String id;
    public String user_id;
    public User target;
    public String updated_at;
    public String created_at;
}
