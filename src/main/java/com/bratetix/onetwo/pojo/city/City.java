/*
 * Region record with id, parent_id, name, type, code and pinyin, all held as strings.
 */
package com.bratetix.onetwo.pojo.city;

import java.io.Serializable;

public class City implements Serializable {
    public String id;
    public String parent_id;
    public String region_name;
    public String region_type;
    public String code;
    public String pinyin;
}
