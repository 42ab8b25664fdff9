/*
 * Serializable holder that carries one Android Bitmap in a public field.
 */
package com.bratetix.onetwo.module.personal.balance;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
