/*
 * Mutable holder for the decoded empty-screen bitmap, posted through EventBus to the main thread.
 */
package com.bratetix.onetwo.module.personal.zuojia;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
