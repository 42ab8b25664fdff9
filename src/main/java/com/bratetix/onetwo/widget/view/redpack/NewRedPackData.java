/*
 * Serializable wrapper holding a single HBFInfo record, with no behavior.
 */
package com.bratetix.onetwo.widget.view.redpack;

import com.bratetix.live.entity.HBFInfo;

import java.io.Serializable;

public class NewRedPackData implements Serializable{
    public HBFInfo hbfInfo;
}
