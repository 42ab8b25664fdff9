package com.bratetix.onetwo.module.personal.shouyi;

import java.io.Serializable;

/**
 * Wraps one tip string; Serializable, so it can go into Intent extras.
 */
public class TipData implements Serializable {

    public String tip;
}
