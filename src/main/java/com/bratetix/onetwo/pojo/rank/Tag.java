/*
 * Serializable tag with name, url and gift fields, plus long start_time and end_time.
 */
package com.bratetix.onetwo.pojo.rank;

import java.io.Serializable;

public class Tag implements Serializable {
    public String name;
    public String url;
    public String gift_id;
    public String gift_name;
    public long start_time;
    public long end_time;
}
