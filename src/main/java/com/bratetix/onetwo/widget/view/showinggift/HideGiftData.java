/*
 * Serializable holder that carries only the integer id of a view.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import java.io.Serializable;

public class HideGiftData implements Serializable {
    public int viewId;
}
