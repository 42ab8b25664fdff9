/*
 * Serializable received record linking a ReceiveDetail in item with consumer and receiver User
 * objects; SendRecordItem mirrors it with SendDetail.
 */
package com.bratetix.onetwo.pojo.record;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class ReceiveRecordItem implements Serializable {
    public String id;
    public String userItem;
    public String receiver_got_ticket;
    public ReceiveDetail item;
    public User consumer;
    public User receiver;
    public String created_at;
}
