package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "pk_value" / "pk_value_pc": the current scores of the inviting (from) and the
 * invited (to) anchor.
 */
public class PKValueInfo implements Serializable {
    public String from;
    public String to;
}
