/*
 * Empty marker event telling the detail strip that its pictures have changed.
 */
package com.bratetix.onetwo.widget.view.wawaroombottom.detail;

import java.io.Serializable;

public class WaWaDetailData implements Serializable {
}
