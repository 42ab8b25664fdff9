/*
 * Holds a single Bitmap in a public field of a Serializable class.
 */
package com.bratetix.onetwo.module.game;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
