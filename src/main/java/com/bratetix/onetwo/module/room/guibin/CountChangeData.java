/*
 * Empty serializable type with no fields, usable only as a marker.
 */
package com.bratetix.onetwo.module.room.guibin;

import java.io.Serializable;

public class CountChangeData implements Serializable {
}
