/*
 * Serializable user summary of six strings, with kaibo_time and regtime kept as text.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class TuiGuangUser implements Serializable{
    public String nickname;
    public String qixia_shows;
    public String userid;
    public String kaibo_time;
    public String usernumber;
    public String regtime;
}
