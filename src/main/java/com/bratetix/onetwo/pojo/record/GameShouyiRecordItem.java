/*
 * Serializable record of three strings: money, name and gameid.
 */
package com.bratetix.onetwo.pojo.record;

import java.io.Serializable;

public class GameShouyiRecordItem implements Serializable{
    public String money;
    public String name;
    public String gameid;
}
