/*
 * Serializable notice with an int type, a long created_at, a Post and three User fields:
 * comment_user, follow_user and like_user.
 */
package com.bratetix.onetwo.pojo.message;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class NoticeItem  implements Serializable{
    public String id;
    public Post post;
    public String comment_content;
    public String message;
    public int type;
    public long created_at;
    public User comment_user;
    public User follow_user;
    public User like_user;
}
