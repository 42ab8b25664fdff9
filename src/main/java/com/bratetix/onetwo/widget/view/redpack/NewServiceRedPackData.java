/*
 * Serializable event payload carrying one HBFInfo between postPack and onNewPack.
 */
package com.bratetix.onetwo.widget.view.redpack;

import com.bratetix.live.entity.HBFInfo;

import java.io.Serializable;

public class NewServiceRedPackData implements Serializable {
    public HBFInfo hbfInfo;
}
