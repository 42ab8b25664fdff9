/*
 * Keeps decoded drawable bitmaps in a static LRU cache keyed by resource id and bounded by byte
 * size. init stores the Resources and builds the cache once, so it must run before get, put or
 * recycle. get decodes on a miss, and recycle drops an entry and frees its pixels.
 */
package com.bratetix.onetwo.net;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.v4.util.LruCache;

import lib.util.BitmapUtil;

public class BitmapCache {

    private static LruCache<Integer, Bitmap> bitmapLruCache;

    private static Resources resources;

    private static BitmapCache instance;

    public static void init(Resources res) {
        // Replaced on every call, even when the cache already exists, so later decodes use the
        // latest Resources.
        resources=res;
        if (instance == null) {
            instance = new BitmapCache();

            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            maxMemory = maxMemory / 5;

            // Each entry is counted by its bitmap's byte size, so this caps the cache at a fifth
            // of the heap size.
            bitmapLruCache = new LruCache<Integer, Bitmap>(maxMemory) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
    }

    public static Bitmap get(@DrawableRes int resourceId) {

        Bitmap bitmap = bitmapLruCache.get(resourceId);

        // A bitmap recycled elsewhere can still sit in the cache; it is caught here and replaced
        // by a fresh decode.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapUtil.decodeResource(resources,resourceId);
            bitmapLruCache.put(resourceId, bitmap);
        }
        return bitmap;
    }

    public static void put(@DrawableRes int resourceId, Bitmap bitmap) {
        bitmapLruCache.put(resourceId, bitmap);
    }

    public static void recycle(@DrawableRes int resourceId) {
        Bitmap bitmap = bitmapLruCache.get(resourceId);
        // The entry is removed before recycling, so the next get decodes the resource again.
        if (bitmap != null) {
            bitmapLruCache.remove(resourceId);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }


}
