package com.bratetix.onetwo.module.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Network listener below API 24: on each CONNECTIVITY_ACTION broadcast it posts a NetWorkStatus,
 * available when the active network is connected.
 */
public class NetWorkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        NetWorkStatus netWorkStatus = new NetWorkStatus();
        netWorkStatus.available = info != null && info.isConnected();
        EventBus.getDefault().post(netWorkStatus);
    }
}
