/*
 * Mutable holder for one Bitmap, posted on the event bus as a payload.
 */
package com.bratetix.onetwo.module.home;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BalanceTipBitmap implements Serializable {
    public Bitmap bitmap;
}
