/*
 * Serializable record of four strings, with total_time kept as text rather than a number.
 */
package com.bratetix.onetwo.pojo.livetime;

import java.io.Serializable;

public class LiveTimeItem implements Serializable{
    public String isphone;
    public String userid;
    public String total_time;
    public String roomnumber;
}
