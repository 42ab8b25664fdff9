/*
 * Empty Serializable class with no fields and only a no-argument constructor.
 */
package com.bratetix.onetwo.module.personal.shouyi.record;

import java.io.Serializable;

public class TiXianListData implements Serializable{

    public TiXianListData() {
    }
}
