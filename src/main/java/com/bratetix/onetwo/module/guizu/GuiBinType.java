/*
 * Plain record of public fields: an image resource id, a level and several strings, without
 * behaviour.
 */
package com.bratetix.onetwo.module.guizu;

import java.io.Serializable;

public class GuiBinType implements Serializable {
    public int imgResId;
    public String id;
    public String isusing;

    public int level;
    public String shouyue;
    public String intr;
    public String xufei;

}
