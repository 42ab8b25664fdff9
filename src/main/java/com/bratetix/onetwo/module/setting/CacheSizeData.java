/*
 * Event carrying the formatted total cache size text, such as "1.5M".
 */
package com.bratetix.onetwo.module.setting;

import java.io.Serializable;

public class CacheSizeData implements Serializable {
    public String totalsize;
}
