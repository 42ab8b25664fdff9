/*
 * Event carrying the formatted picture cache size for ClearCacheActivity.
 */
package com.bratetix.onetwo.module.setting.cache;

import java.io.Serializable;

/**
 * 图片缓存大小
 */

public class PicCacheData implements Serializable {
    public String size;

}
