/*
 * Response result whose data field carries a single User rather than a list.
 */
package com.bratetix.onetwo.pojo.setting;

import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;

public class BindResponse extends ResponseResult {
    public User data;
}
