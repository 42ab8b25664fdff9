/*
 * Login response with token, is_reg and userid strings plus a nested User object.
 */
package com.bratetix.onetwo.pojo.login;

import com.bratetix.onetwo.pojo.ResponseResult;

public class LoginResponse extends ResponseResult {
    public String token;
    public String is_reg;
    public String userid;
    public User user;
}
