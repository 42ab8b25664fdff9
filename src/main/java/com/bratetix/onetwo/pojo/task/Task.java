/*
 * Serializable task entry with string id, name, button text and value, plus an int status.
 */
package com.bratetix.onetwo.pojo.task;

import java.io.Serializable;

public class Task implements Serializable {
    public String id;
    public String name;
    public String btntxt;
    public String value;
    public int status;
}
