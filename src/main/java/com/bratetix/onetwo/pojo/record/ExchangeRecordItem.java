/*
 * Serializable record pairing exchange_amount with receive_amount, both strings, plus ids and
 * created_at.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class ExchangeRecordItem implements Serializable{
    public String id;
    public String user_id;
    public String exchange_amount;
    public String receive_amount;
    public String created_at;
}
