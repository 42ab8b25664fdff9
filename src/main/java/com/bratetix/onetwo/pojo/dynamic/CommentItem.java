/*
 * Comment record with its author User, text content, integer type and target id; unlike most
 * records here, its timestamps are long values.
 */
package com.bratetix.onetwo.pojo.dynamic;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class CommentItem implements Serializable {
    public String id;
    public String refer_id;//评论id
    public String target_id;
    public long updated_at;
    public long created_at;
    public User user;
    public String content;
    public int type;

}
