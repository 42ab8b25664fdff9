package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "pk_start" / "pk_start_pc": a PK between two anchors begins. The video fields and
 * isPC are only set for the PC variant.
 */
public class PKStartInfo implements Serializable {
    public String from;
    public String to;
    public String time;
    public String from_nickname;
    public String to_nickname;
    public String from_video;
    public String to_video;
    public boolean isPC;
}
