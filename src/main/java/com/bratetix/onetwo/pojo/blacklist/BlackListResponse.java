/*
 * Blacklist reply: entries in data, plus separate lists of User objects under kicks and bans.
 */
package com.bratetix.onetwo.pojo.blacklist;

import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;

import java.util.ArrayList;

public class BlackListResponse extends ResponseResult {
    public ArrayList<BlackListItem> data;
    public ArrayList<User> kicks;
    public ArrayList<User> bans;
}
