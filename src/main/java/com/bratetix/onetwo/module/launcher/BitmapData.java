/*
 * Wraps a Bitmap in a public field inside a Serializable holder object.
 */
package com.bratetix.onetwo.module.launcher;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
