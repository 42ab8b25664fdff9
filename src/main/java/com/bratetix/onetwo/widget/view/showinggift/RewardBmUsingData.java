/*
 * Serializable flag object whose single add field is set at construction time.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import java.io.Serializable;

public class RewardBmUsingData implements Serializable {
    public boolean add;

    public RewardBmUsingData(boolean add) {
        this.add = add;
    }
}
