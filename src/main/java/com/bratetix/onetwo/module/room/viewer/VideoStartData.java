/*
 * Empty Serializable type, so it can be carried in Intent or Bundle extras.
 */
package com.bratetix.onetwo.module.room.viewer;

import java.io.Serializable;

public class VideoStartData implements Serializable {
}
