package com.bratetix.onetwo.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.bratetix.onetwo.application.base.TransActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen WeChat opens with the result of a payment (the SDK finds it by this name). It posts
 * WXPayData and closes; it is translucent and shows nothing of its own.
 */
public class WXPayEntryActivity extends TransActivity implements IWXAPIEventHandler {
    /**
     * The app id the pay screens register with WeChat.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        WXPayData data = new WXPayData();
        data.success = resp.errCode == 0;
        EventBus.getDefault().post(data);
        finish();
    }
}
