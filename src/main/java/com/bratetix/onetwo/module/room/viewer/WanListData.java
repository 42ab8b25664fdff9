/*
 * Empty Serializable type that WanListFragment posts as an EventBus refresh signal.
 */
package com.bratetix.onetwo.module.room.viewer;

import java.io.Serializable;

public class WanListData implements Serializable {
}
