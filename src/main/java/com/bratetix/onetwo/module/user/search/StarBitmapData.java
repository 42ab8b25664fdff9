/*
 * Serializable holder that wraps a single Android Bitmap in a public field.
 */
package com.bratetix.onetwo.module.user.search;

import android.graphics.Bitmap;

import java.io.Serializable;

public class StarBitmapData implements Serializable {
    public Bitmap bitmap;
}
