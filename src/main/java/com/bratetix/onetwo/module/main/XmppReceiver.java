/*
 * Turns broadcasts for ACTION, which MainActivity registers at runtime, into EventBus posts of the
 * XmppEvent stored under the extra key "xmppevent".
 */
package com.bratetix.onetwo.module.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class XmppReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.bratetix.onetwo.XmppReceiver_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        XmppEvent msg = (XmppEvent) intent.getSerializableExtra("xmppevent");
        EventBus.getDefault().post(msg);
    }
}
