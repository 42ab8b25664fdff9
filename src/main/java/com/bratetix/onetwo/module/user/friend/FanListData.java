/*
 * Empty Serializable class; FanListFragment posts an instance of it as its redraw signal.
 */
package com.bratetix.onetwo.module.user.friend;

import java.io.Serializable;

public class FanListData implements Serializable {
}
