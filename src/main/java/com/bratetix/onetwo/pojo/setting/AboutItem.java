/*
 * Serializable entry that pairs an id and a title with an http_address string.
 */
package com.bratetix.onetwo.pojo.setting;

import java.io.Serializable;

public class AboutItem implements Serializable {
    public String id;
    public String title;
    public String http_address;

}
