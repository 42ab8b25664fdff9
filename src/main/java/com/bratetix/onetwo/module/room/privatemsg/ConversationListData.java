/*
 * Marker event type, posted once conversations are reloaded.
 */
package com.bratetix.onetwo.module.room.privatemsg;

import java.io.Serializable;

public class ConversationListData implements Serializable {

    public ConversationListData() {

    }
}
