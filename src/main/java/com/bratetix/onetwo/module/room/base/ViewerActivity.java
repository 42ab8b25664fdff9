/*
 * Base for the audience room screen: it keeps the display on while open and disconnects from the
 * service before the activity finishes.
 */
package com.bratetix.onetwo.module.room.base;

import android.os.Bundle;
import android.view.WindowManager;

import com.bratetix.live.BaseConnectActivity;

public abstract class ViewerActivity extends BaseConnectActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        disconnectFromService();
        super.finish();
    }
}
