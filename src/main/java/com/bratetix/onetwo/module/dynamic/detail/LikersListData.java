/*
 * Serializable holder for a like count kept as text, plus one boolean flag.
 */
package com.bratetix.onetwo.module.dynamic.detail;

import java.io.Serializable;

public class LikersListData implements Serializable {


    public String like_num;//点赞者人数
    public boolean isLike;//此用户是否点赞

}
