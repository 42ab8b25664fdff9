/*
 * Mutable holder that carries one decoded bitmap as an EventBus event.
 */
package com.bratetix.onetwo.module.room.viewer.finished;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;

    public BitmapData() {
    }
}
