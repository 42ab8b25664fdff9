/*
 * Serializable Bitmap holder, the event type PasswordEntryActivity posts and subscribes to.
 */
package com.bratetix.onetwo.module.room;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PwdBgBitmapData implements Serializable
{
    public Bitmap bitmap;

    public PwdBgBitmapData()
    {

    }
}
