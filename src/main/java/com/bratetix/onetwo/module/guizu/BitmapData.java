/*
 * Mutable holder for a single Bitmap, with one public field and no behaviour.
 */
package com.bratetix.onetwo.module.guizu;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
