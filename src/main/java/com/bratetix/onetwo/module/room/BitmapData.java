/*
 * Serializable holder for one Bitmap, posted through EventBus by PlayLiveActivity's loader.
 */
package com.bratetix.onetwo.module.room;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable
{
    public Bitmap bitmap;

    public BitmapData()
    {

    }
}
