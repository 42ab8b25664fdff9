/*
 * Serializable holder for a bitmap, posted as an EventBus event.
 */
package com.bratetix.onetwo.module.home.focus;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable{
    public Bitmap bitmap;
}
