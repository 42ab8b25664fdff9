/*
 * Serializable owned entry: haoma, an int active, an expiration string and a nested LiangHao in
 * haoma_info.
 */
package com.bratetix.onetwo.pojo.mulianghao;

import java.io.Serializable;

public class MyLiangHaoItem implements Serializable {
    public String id;
    public String haoma;
    public int active;
    public String expiration;
    public LiangHao haoma_info;
}
