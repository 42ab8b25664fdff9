/*
 * Serializable sent record linking a SendDetail in item with consumer and receiver User objects
 * and a created_at string.
 */
package com.bratetix.onetwo.pojo.record;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class SendRecordItem implements Serializable {
    public String id;
    public String userItem;
    public String receiver_got_ticket;
    public SendDetail item;
    public User consumer;
    public User receiver;
    public String created_at;
}
