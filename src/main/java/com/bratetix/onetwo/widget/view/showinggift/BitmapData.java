/*
 * Holds a bitmap together with the gift id and user id it belongs to.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public String giftid;
    public String userid;
    public Bitmap bitmap;
}
