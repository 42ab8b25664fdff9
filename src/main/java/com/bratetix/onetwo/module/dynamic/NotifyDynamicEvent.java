/*
 * Serializable holder pairing a dynamic id with its comment and like counts, both kept as strings.
 */
package com.bratetix.onetwo.module.dynamic;

import java.io.Serializable;

public class NotifyDynamicEvent implements Serializable {

    public String dynamicId;  //动态id
    public String comment_num;//动态评论个数
    public String like_num;//动态点赞个数

}
