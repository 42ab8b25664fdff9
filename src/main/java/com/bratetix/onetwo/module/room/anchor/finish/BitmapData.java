/*
 * Mutable Bitmap holder posted on EventBus from the loader thread.
 */
package com.bratetix.onetwo.module.room.anchor.finish;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
