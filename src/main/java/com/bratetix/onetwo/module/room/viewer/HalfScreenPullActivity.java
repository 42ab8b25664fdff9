/*
 * Provides a static launcher for this ViewerActivity subclass, which either builds a new Intent or
 * points the caller's Intent at this class, then starts it from the given Context.
 */
package com.bratetix.onetwo.module.room.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bratetix.onetwo.module.room.base.ViewerActivity;

public class HalfScreenPullActivity extends ViewerActivity {
    /**
     * Passing an existing Intent alters that caller-owned object, because setClass changes its
     * target rather than copying it.
     */
    public static void startFrom(Context from, Intent it) {
        if (it == null) {
            it = new Intent(from, HalfScreenPullActivity.class);
        } else {
            it.setClass(from, HalfScreenPullActivity.class);
        }

        from.startActivity(it);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }
}
