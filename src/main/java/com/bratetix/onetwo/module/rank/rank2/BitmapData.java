/*
 * Serializable holder exposing one Android Bitmap through a public field.
 */
package com.bratetix.onetwo.module.rank.rank2;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable{
    
    public Bitmap bitmap;
}
