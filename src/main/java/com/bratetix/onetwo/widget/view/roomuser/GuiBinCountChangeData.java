/*
 * Event carrying the guibin count text that RoomUserListRL posts and displays.
 */
package com.bratetix.onetwo.widget.view.roomuser;

import java.io.Serializable;

public class GuiBinCountChangeData implements Serializable {
    public String count;//在线人数
}
