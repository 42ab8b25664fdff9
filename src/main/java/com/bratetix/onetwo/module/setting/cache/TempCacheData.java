/*
 * Event carrying the combined temp directories size for ClearCacheActivity.
 */
package com.bratetix.onetwo.module.setting.cache;

import java.io.Serializable;

/**
 * 临时文件缓存大小
 */

public class TempCacheData implements Serializable {
    public String size;

}
