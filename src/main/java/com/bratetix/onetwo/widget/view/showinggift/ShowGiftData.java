/*
 * Event pairing gift info with the view to show it on; isnew true starts a new display, false
 * updates the one already showing.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import com.bratetix.live.entity.SGGInfo;

import java.io.Serializable;

public class ShowGiftData implements Serializable {
    public SGGInfo sggInfo;
    public ShowingGiftView showingGiftView;
    public boolean isnew;

    public ShowGiftData(SGGInfo sggInfo, ShowingGiftView showingGiftView, boolean isnew) {
        this.sggInfo = sggInfo;
        this.showingGiftView = showingGiftView;
        this.isnew = isnew;
    }
}
