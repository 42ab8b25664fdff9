/*
 * Serializable set of four strings; User holds a list of these in oauths.
 */
package com.bratetix.onetwo.pojo.login;

import java.io.Serializable;

public class Oauths implements Serializable {
    public String type;
    public String force;
    public String external_name;
    public String external_uid;
}
