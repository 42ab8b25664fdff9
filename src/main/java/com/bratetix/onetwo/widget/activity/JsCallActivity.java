package com.bratetix.onetwo.widget.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bratetix.onetwo.application.base.BaseActivity;

public class JsCallActivity extends BaseActivity {

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        // getData is null for launches without a URI, so parsing happens only when one is present.
        if (uri != null) {//打开方式 组合成            scheme://host/path?query=xxxx
            String host = uri.getHost();
            String dataString = intent.getDataString();
            String type = uri.getQueryParameter("type");
            String roomnumber = uri.getQueryParameter("roomnumber");
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }
}
