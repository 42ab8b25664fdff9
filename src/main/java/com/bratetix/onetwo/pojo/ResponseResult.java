/*
 * Common reply envelope that every response type here extends, with code, msg and action, plus
 * api_code and api_msg as a second spelling of code and msg. Each getter falls back to its twin
 * field, so callers get a value whichever spelling the server filled. Subclasses add their own
 * payload fields, usually a list named data.
 */
package com.bratetix.onetwo.pojo;

import android.text.TextUtils;

import java.io.Serializable;

public class ResponseResult implements Serializable {
    private String code;
    private String msg;
    private String action;
    private String api_code;
    private String api_msg;

    /**
     * Returns api_code only when code is null; an empty code string is returned as is.
     */
    public String getCode() {
        return code == null ? api_code : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Tries msg, then api_msg, then defaultMsg, skipping null or empty values, and stores the pick
     * in msg so later calls return it too. If all three are null, appending "" yields the text
     * "null".
     */
    public String getMsg(String defaultMsg) {
        if (TextUtils.isEmpty(this.msg)) {
            this.msg = api_msg;
        }
        if (TextUtils.isEmpty(this.msg)) {
            this.msg = defaultMsg;
        }
        return msg + "";
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Mirror of getCode: code is used only when api_code is null.
     */
    public String getApi_code() {
        return api_code == null ? code : api_code;
    }

    public void setApi_code(String api_code) {
        this.api_code = api_code;
    }

    /**
     * Same fallback as getMsg with the order swapped: api_msg, then msg, then defaultMsg, and the
     * result is written back into api_msg.
     */
    public String getApi_msg(String defaultMsg) {
        if (TextUtils.isEmpty(this.api_msg)) {
            this.api_msg = msg;
        }
        if (TextUtils.isEmpty(this.api_msg)) {
            this.api_msg = defaultMsg;
        }
        return api_msg + "";
    }

    public void setApi_msg(String api_msg) {
        this.api_msg = api_msg;
    }
}
