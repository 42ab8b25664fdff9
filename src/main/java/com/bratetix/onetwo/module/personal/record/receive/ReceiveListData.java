/*
 * Empty event type posted when a received-gift list request finishes.
 */
package com.bratetix.onetwo.module.personal.record.receive;

import java.io.Serializable;

public class ReceiveListData implements Serializable {
}
