/*
 * Serializable task entry whose string flags, isok and type, are read by exact text match.
 */
package com.bratetix.onetwo.pojo.wawa.task;

import java.io.Serializable;

public class Task implements Serializable {
    public String id;
    public String name;
    public String img;
    public String money;
    public String url;
    public String type;
    public String icon;
    public String action;
    public String btn;
    public String isok;

    /**
     * True only when isok is exactly "1"; a null value gives false.
     */
    public boolean isOk() {
        if ("1".equals(isok)) {
            return true;
        }
        return false;
    }

    /**
     * True only when type is exactly "day", with matching case.
     */
    public boolean isDayTask() {
        if ("day".equals(type)) {
            return true;
        }
        return false;
    }

}
