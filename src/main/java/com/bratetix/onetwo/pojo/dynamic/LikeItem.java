/*
 * One like record: the post id, the like's own id, and the User.
 */
package com.bratetix.onetwo.pojo.dynamic;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class LikeItem implements Serializable {
    public String post_id;
    public String id;
    public User user;
}
