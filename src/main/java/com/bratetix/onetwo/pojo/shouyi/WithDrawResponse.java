/*
 * Response describing one withdrawal record; status is an int, while the amount and timestamps
 * stay strings.
 */
package com.bratetix.onetwo.pojo.shouyi;

import com.bratetix.onetwo.pojo.ResponseResult;

public class WithDrawResponse extends ResponseResult {
    public String id;
    public String user_id;
    public String amount;
    public int status;
    public String updated_at;
    public String created_at;


}
