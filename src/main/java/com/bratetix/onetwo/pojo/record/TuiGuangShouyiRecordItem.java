/*
 * Serializable record of six strings, with money, shouyi and date per userid.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class TuiGuangShouyiRecordItem implements Serializable{
    public String nickname;
    public String shouyi;
    public String usernumber;
    public String userid;
    public String money;
    public String date;
}
