/*
 * Empty event type posted when a sent-gift list request finishes.
 */
package com.bratetix.onetwo.module.personal.record.send;

import java.io.Serializable;

public class SendListData implements Serializable {
}
