/*
 * Empty event type whose posting tells the send ranking list to redraw.
 */
package com.bratetix.onetwo.module.rank.send;

import java.io.Serializable;

public class SendListData implements Serializable {

}
