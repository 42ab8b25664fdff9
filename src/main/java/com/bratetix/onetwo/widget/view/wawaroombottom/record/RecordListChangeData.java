/*
 * Empty event posted on the event bus that makes the room list rebuild its displayed rows.
 */
package com.bratetix.onetwo.widget.view.wawaroombottom.record;

import java.io.Serializable;

public class RecordListChangeData implements Serializable {
}
