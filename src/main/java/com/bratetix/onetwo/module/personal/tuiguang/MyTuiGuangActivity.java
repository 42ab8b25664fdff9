/*
 * Shows the current user's id as a code together with their QR image, and lets them enlarge or
 * share it. The activity subscribes on EventBus to UserInfo so the QR image reloads whenever a
 * UserInfo is posted. afterOnCreate calls the same handler directly for the first load. Sharing
 * builds an Intent for ShareActivity from string resources and the user's QR fields.
 */
package com.bratetix.onetwo.module.personal.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.widget.activity.ShareActivity;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MyTuiGuangActivity extends BaseActivity {

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyTuiGuangActivity.class);
        } else {
            intent.setClass(context, MyTuiGuangActivity.class);
        }
        context.startActivity(intent);
    }

    private ImageView iv_back;
    private TextView tv_code;
    private ImageView iv_code;
    private ImageView iv_share;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mytuiguang);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The code text is the user's id from App's UserInfo, read once at creation.
        tv_code.setText(App.getApp().getUserInfo().userid);
        // Calls the subscriber method directly so the QR image loads at start without waiting for
        // a UserInfo post.
        onUserInfoChange(App.getApp().getUserInfo());
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_code = (TextView) findViewById(R.id.tv_code);
        iv_code = (ImageView) findViewById(R.id.iv_code);
        iv_share = (ImageView) findViewById(R.id.iv_share);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                showShareDialog();
                break;
            case R.id.iv_code:
                // qr_code is read from App's UserInfo at tap time, not from the last posted
                // UserInfo.
                LargePicActivity.startFrom(MyTuiGuangActivity.this, App.getApp().getUserInfo().qr_code);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo userInfo) {
        // Uses qr_code from the posted UserInfo rather than from App, so the image follows
        // whatever UserInfo is posted.
        ImageLoader.loadSource(this, iv_code, userInfo.qr_code);
    }

    private void showShareDialog() {
        Intent intent = new Intent();
        intent.putExtra("mode", 3);
        // Title and description both use Share_default1; the picture is qr_code and the link is
        // qr_link, both read from App's UserInfo.
        intent.putExtra("sharetitle", getResources().getString(R.string.Share_default1));
        intent.putExtra("sharedes", getResources().getString(R.string.Share_default1));
        intent.putExtra("sharepic", App.getApp().getUserInfo().qr_code);
        intent.putExtra("shareurl", App.getApp().getUserInfo().qr_link);
        ShareActivity.startFrom(this, intent);
    }
}
