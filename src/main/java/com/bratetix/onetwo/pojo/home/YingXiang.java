/*
 * Named label with an int id, listed under LiveItem.yinxiang.
 */
package com.bratetix.onetwo.pojo.home;

import java.io.Serializable;

public class YingXiang implements Serializable {
    public String name;
    public int id;
}
