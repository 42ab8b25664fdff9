/*
 * Event payload carrying the decoded launcher bitmap to the main-thread subscriber.
 */
package com.bratetix.onetwo.module.welcome;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
