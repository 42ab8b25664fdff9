/*
 * Stream entry with name, sub name, url, device id, image and an integer status.
 */
package com.bratetix.onetwo.pojo.home;

import java.io.Serializable;

public class WaWaLiveItem implements Serializable {
    public String id;
    public String name;
    public String sub_name;
    public String url;
    public String device_id;
    public int status;
    public String img;
}
