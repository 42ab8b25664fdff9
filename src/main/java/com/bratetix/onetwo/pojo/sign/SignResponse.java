/*
 * Sign-in result with a boolean flag, a leiji count and integer give_money amounts.
 */
package com.bratetix.onetwo.pojo.sign;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class SignResponse extends ResponseResult {
    public boolean is_sign;
    public int leiji;
    public ArrayList<Integer> give_money;

    /**
     * The result follows is_sign: true when the flag is true, false otherwise.
     */
    public boolean isSignToday() {
        if ("true".equals(is_sign) || is_sign) {
            return true;
        }
        return false;
    }

}
