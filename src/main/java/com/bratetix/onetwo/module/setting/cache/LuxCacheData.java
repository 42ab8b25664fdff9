/*
 * Event carrying the formatted ROOM_DIR cache size for ClearCacheActivity.
 */
package com.bratetix.onetwo.module.setting.cache;

import java.io.Serializable;

/**
 *
 * lux 缓存大小
 */

public class LuxCacheData implements Serializable {
    public String size;
}
