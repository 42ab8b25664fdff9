/*
 * Wraps an Android Bitmap in a Serializable holder through one public field.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable{
    public Bitmap bitmap;
}
