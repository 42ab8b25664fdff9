package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "pk_end" / "pk_end_pc": the PK is over; winner is the usernumber of the winner.
 */
public class PKEndInfo implements Serializable {
    public String from;
    public String to;
    public String winner;
}
