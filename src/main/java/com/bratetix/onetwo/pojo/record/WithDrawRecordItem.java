/*
 * Serializable withdrawal record with a string amount and string times, and status as an int.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class WithDrawRecordItem implements Serializable{
    public String id;
    public String user_id;
    public String amount;
    public String created_at;
    public String updated_at;
    public int status;
}
