/*
 * Banner entry with link, image and title, integer rank and status, and long timestamps.
 */
package com.bratetix.onetwo.pojo.home;

import java.io.Serializable;

public class AdvItem implements Serializable {
    public String id;
    public String url;
    public long updated_at;
    public long created_at;
    public String banner;
    public String title;
    public int rank;
    public int status;
}
