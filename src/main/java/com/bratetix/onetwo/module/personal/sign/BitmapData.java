/*
 * Holds one Bitmap in a public field, in a Serializable class.
 */
package com.bratetix.onetwo.module.personal.sign;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
