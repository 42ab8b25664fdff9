package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "pk_fromzhubo": anchor from (faqiren) asks anchor to (jieshouren) for a PK of the
 * given time.
 */
public class PKApplyInfo implements Serializable {
    public String from;
    public String to;
    public String time;
    public String from_nickname;
    public String to_nickname;
}
