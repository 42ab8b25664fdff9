/*
 * Serializable gift record whose fields match ContributionItem one for one: string ids, counts and
 * times, plus consumer and receiver as User objects. It is a separate type from rank2.RankItem.
 */
package com.bratetix.onetwo.pojo.rank;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;

public class RankItem  implements Serializable{
    public String id;
    public String item_id;
    public String item_num;
    public String item_all_balance;
    public String consumer_id;
    public String receiver_id;
    public String receiver_got_ticket;
    public String total;
    public String created_at;
    public String updated_at;
    public String giftname;
    public String giftimage;
    public User consumer;
    public User receiver;
}
