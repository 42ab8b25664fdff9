/*
 * Event wrapper that carries one decoded bitmap from a worker thread to the main-thread
 * subscriber.
 */
package com.bratetix.onetwo.module.room.shouhu;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
