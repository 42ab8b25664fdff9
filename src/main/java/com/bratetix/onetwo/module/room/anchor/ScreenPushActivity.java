/*
 * Second anchor screen on AnchorActivity with the same shape as the audio one: the view, creation
 * and show-result hooks do nothing, and onGetIntent defers to the parent. startFrom is how it is
 * opened.
 */
package com.bratetix.onetwo.module.room.anchor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bratetix.onetwo.module.room.base.AnchorActivity;

public class ScreenPushActivity extends AnchorActivity {

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
    }

    /**
     * Points an existing intent at this class and keeps whatever extras the caller set; with null
     * it starts from an empty intent.
     */
    public static void startFrom(Context from, Intent intent) {
        if (intent == null) {
            intent = new Intent(from, ScreenPushActivity.class);
        } else {
            intent.setClass(from, ScreenPushActivity.class);
        }
        from.startActivity(intent);
    }

    @Override
    protected void onStartShowResult(StartShowResult result) {

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }
}
