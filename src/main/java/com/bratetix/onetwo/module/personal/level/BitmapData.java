/*
 * Event-bus payload that carries a decoded Bitmap between threads.
 */
package com.bratetix.onetwo.module.personal.level;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
