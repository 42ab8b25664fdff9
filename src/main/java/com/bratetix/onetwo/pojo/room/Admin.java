/*
 * Pairs an id with two User records, guard and anchor, in one serializable object.
 */
package com.bratetix.onetwo.pojo.room;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class Admin implements Serializable {
    public String id;
    public User guard;
    public User anchor;
}
