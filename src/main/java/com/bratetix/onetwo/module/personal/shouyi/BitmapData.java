/*
 * Pairs two decoded backgrounds that the activities fill and post over EventBus.
 */
package com.bratetix.onetwo.module.personal.shouyi;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {

    public Bitmap bitmap1;
    public Bitmap bitmap2;
}
