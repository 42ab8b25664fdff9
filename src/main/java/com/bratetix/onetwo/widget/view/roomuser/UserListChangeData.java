/*
 * Empty event that makes RoomUserListRL copy its users and redraw.
 */
package com.bratetix.onetwo.widget.view.roomuser;

import java.io.Serializable;

public class UserListChangeData implements Serializable {
    //用户列表变化时发通知

}
