/*
 * Marker event type, posted once the friend request finishes.
 */
package com.bratetix.onetwo.module.room.privatemsg;

import java.io.Serializable;

public class FriendListData implements Serializable {

    public FriendListData() {

    }
}
