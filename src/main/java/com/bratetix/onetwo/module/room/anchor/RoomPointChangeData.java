/*
 * Empty serializable type; with no fields, only its class carries meaning.
 */
package com.bratetix.onetwo.module.room.anchor;

import java.io.Serializable;

public class RoomPointChangeData implements Serializable {

}
