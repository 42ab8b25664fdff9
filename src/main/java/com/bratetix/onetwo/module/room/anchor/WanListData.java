/*
 * Empty event type whose posting tells WanManageFragment to refresh its list.
 */
package com.bratetix.onetwo.module.room.anchor;

import java.io.Serializable;

public class WanListData implements Serializable {

}
