/*
 * Serializable wrapper that carries a single RoomMsgItem as its only field.
 */
package com.bratetix.onetwo.widget.view.roommsg;

import java.io.Serializable;

public class MsgListChangeData implements Serializable {
    public RoomMsgItem roomMsgItem;
}
