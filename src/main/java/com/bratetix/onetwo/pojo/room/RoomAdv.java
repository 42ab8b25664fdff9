/*
 * Serializable image entry whose scale, x and y coordinates and address all arrive as strings, not
 * numbers.
 */
package com.bratetix.onetwo.pojo.room;

import java.io.Serializable;

public class RoomAdv implements Serializable {
    public String img;
    public String img_w_scale;
    public String x;
    public String y;
    public String address;
    public String uimgh;//幻灯片上传的原图高度，像素
}
