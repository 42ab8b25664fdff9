/*
 * Serializable post whose counters like_num and comment_num are strings, with a created_at string
 * and an imgs list of strings.
 */
package com.bratetix.onetwo.pojo.message;

import java.io.Serializable;
import java.util.ArrayList;

public class Post  implements Serializable{
    public String id;
    public String content;
    public String vod_id;
    public String like_num;
    public String comment_num;
    public String created_at;
    public ArrayList<String> imgs;
}
