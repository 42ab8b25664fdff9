/*
 * Response for sign-in history, listing sign times as Long values alongside an int continue_days
 * count and a message.
 */
package com.bratetix.onetwo.pojo.sign;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class SignInListResponse extends ResponseResult {

    public String signPage;//签到明细页面地址

    public ArrayList<Long> usersign_time;
    public int continue_days;

    public String message;
}
