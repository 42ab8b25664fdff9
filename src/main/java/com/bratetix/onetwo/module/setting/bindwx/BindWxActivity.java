/*
 * Binds a WeChat account to the signed-in user as soon as the screen opens. afterOnCreate asks the
 * Umeng share SDK for WeChat platform info, and this activity, acting as the auth listener,
 * receives the outcome. onComplete passes the openid, screen name, access token and unionid to
 * bindWX, which posts them to the bind endpoint. Every outcome except a network failure is written
 * into the shared wxResultData and posted on EventBus, and onWxResult shows it in tv_tip on the
 * main thread. onActivityResult forwards results to the SDK, and onDestroy removes the WeChat
 * authorization and releases the SDK.
 */
package com.bratetix.onetwo.module.setting.bindwx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.login.Oauths;
import com.bratetix.onetwo.pojo.setting.BindResponse;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Map;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绑定微信
 */
public class BindWxActivity extends BaseActivity implements UMAuthListener {
    private ImageView iv_back;
    private TextView tv_tip;
    private UMShareAPI mUMShareAPI;
    /**
     * One instance is reused for every result; each outcome overwrites info before posting it.
     */
    private WxResultData wxResultData = new WxResultData();
    /**
     * Screen name from the auth reply, used to fill a blank external_name in the bind reply.
     */
    private String wxNick;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BindWxActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindwx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Authorization starts immediately on opening, with no user tap.
        login(SHARE_MEDIA.WEIXIN);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Removes the stored WeChat authorization before releasing the SDK instance.
        UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.WEIXIN, null);
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    /**
     * 授权。如果授权成功，则获取用户信息
     */
    private void login(SHARE_MEDIA platform) {
        if (mUMShareAPI == null) {
            mUMShareAPI = UMShareAPI.get(this);
        }
        mUMShareAPI.getPlatformInfo(this, platform, this);
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        showProgress();
    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        dismissProgress();
        // Error and cancel both show the same auth-failure text in the tip.
        wxResultData.info = getResources().getString(R.string.Login_Oauth_failure);
        EventBus.getDefault().post(wxResultData);
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        dismissProgress();
        //获取到登录用户的信息
        switch (platform) {
            case WEIXIN:
                // Other platforms are ignored, since only WeChat is requested in afterOnCreate.
                bindWX(data.get("openid"), data.get("screen_name"), data.get("access_token"), data.get("unionid"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        dismissProgress();
        wxResultData.info = getResources().getString(R.string.Login_Oauth_failure);
        EventBus.getDefault().post(wxResultData);
    }

    /**
     * 绑定微信
     */
    private void bindWX(String openid, String screen_name, String access_token, String unionid) {
        wxNick = screen_name;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // "4" is the type value the reply loop matches to find the WeChat entry; unionid goes in
        // the other field.
        param.put("type", "4");
        param.put("external_uid", openid);
        param.put("external_name", screen_name);
        param.put("token", access_token);
        param.put("other", unionid);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/bind?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // A network failure shows only a toast, and tv_tip keeps its previous text.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    BindResponse data = gson.fromJson(content, BindResponse.class);
                    if (data.getApi_code().equals("200")) {
                        ArrayList<Oauths> oauths = data.data.oauths;
                        if (oauths != null && oauths.size() != 0) {
                            for (Oauths oa : oauths) {
                                if ("4".equals(oa.type) && TextUtils.isEmpty(oa.external_name)) {
                                    oa.external_name = wxNick;//服务器可能未对external_name赋值，则自己赋值上
                                }
                            }
                        }
                        // Saved user info is broadcast only when saveUserInfo returns true.
                        if (saveUserInfo(data.data)) {//保存用户数据
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                        wxResultData.info = getResources().getString(R.string.Bind_txt_2);
                    } else {
                        wxResultData.info = data.getApi_msg(getResources().getString(R.string.Bind_txt_3));
                    }
                } catch (Exception e) {
                    wxResultData.info = getResources().getString(R.string.Tip_JSON_PARSE_E);
                }
                // Posted after a success, a refusal or an unparseable reply, so the tip reflects
                // the latest outcome.
                EventBus.getDefault().post(wxResultData);
            }

        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxResult(WxResultData data) {
        // Reads the shared field, which is the same object the event carries. An empty message
        // leaves the tip unchanged.
        if (!TextUtils.isEmpty(wxResultData.info)) {
            tv_tip.setText(wxResultData.info);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the share SDK can complete the WeChat authorization flow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
