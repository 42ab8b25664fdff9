/*
 * Event payload carrying the id of a gift view whose slot should be freed.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import java.io.Serializable;

public class GiftHideData implements Serializable {
    public int viewId;
}
