/*
 * Serializable pair of a device string and a long last_active; User keeps a list of these.
 */
package com.bratetix.onetwo.pojo.login;

import java.io.Serializable;

public class Device implements Serializable {
    public String device;
    public long last_active;
}
