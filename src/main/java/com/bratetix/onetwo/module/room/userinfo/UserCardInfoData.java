/*
 * An empty marker event that tells user cards to redraw.
 */
package com.bratetix.onetwo.module.room.userinfo;

import java.io.Serializable;

public class UserCardInfoData implements Serializable {
}
