/*
 * Binds a phone number to the signed-in account in two steps: first it requests an SMS code, then
 * it submits the number with that code. sendCode posts the number and, on a 200 reply, starts a
 * background countdown. Each second that worker posts a SendCodeTimeData on EventBus, which
 * onTimeChange receives on the main thread to show the seconds left on the send button. The
 * sendcodeEnable and submitEnable flags block repeat taps while a request or countdown is running,
 * and each failure path sets them back. A successful bind saves the returned user data, broadcasts
 * it and closes the screen.
 */
package com.bratetix.onetwo.module.setting.bindmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.login.SendCodeTimeData;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.Oauths;
import com.bratetix.onetwo.pojo.setting.BindResponse;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绑定手机号码
 */
public class BindMobileActivity extends BaseActivity {
    private ImageView iv_back;
    private EditText et_mobile;
    private EditText et_code;
    private TextView tv_sendcode;
    private TextView tv_submit;

    /**
     * Counts down from 60 to 0 inclusive in timeStart, then is reset to 60 so the next send starts
     * over.
     */
    private int delayTime = 60;  //验证码读秒时间
    /**
     * Cleared when a code request is sent. It is set again by a failed request, by the 0 tick in
     * onTimeChange or at the end of the countdown.
     */
    private boolean sendcodeEnable = true;// 是否可点击获取短信验证码点击
    /**
     * Cleared while the bind request is in flight and set again only on failure, since success
     * finishes the activity.
     */
    private boolean submitEnable = true;// 是否可点击提交

    /**
     * Created on the first countdown and stopped in onDestroy.
     */
    private ExecutorService mExecutorService;
    private SendCodeTimeData timeData;
    /**
     * Number captured at submit, used to fill a blank external_name in the server reply.
     */
    private String bindMobile;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BindMobileActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindmobile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the bus subscriber exists before the base class
        // setup runs; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdown stops new countdown tasks from being accepted, and shutdownNow then
            // interrupts the task already running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sendcode:
                sendCode();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    private void sendCode() {
        if (!sendcodeEnable) {
            return;
        }
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Bind_txt_6));
            return;
        }
        // Set before the request so a second tap during the network call is ignored. It stays
        // false on success because the countdown then controls it.
        sendcodeEnable = false;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("mobile", mobile);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/code?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                sendcodeEnable = true;
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    ResponseResult data = gson.fromJson(content, ResponseResult.class);
                    // Any api_code other than the string "200" counts as a refusal and lets the
                    // user try again.
                    if (data.getApi_code().equals("200")) {
                        showToastShort(data.getApi_msg(getResources().getString(R.string.Bind_txt_8)));
                        // Only a 200 reply starts the countdown, so a failed send leaves the
                        // button text unchanged.
                        timeStart();
                    } else {
                        showToastShort(data.getApi_msg(getResources().getString(R.string.Bind_txt_9)));
                        sendcodeEnable = true;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    sendcodeEnable = true;
                }
            }

        });
    }

    private void timeStart() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // A single SendCodeTimeData instance tracks the current value. Every post carries
                // its own copy.
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                timeData.time = String.valueOf(delayTime);
                // With delayTime at 60, the loop sleeps and then posts 60, 59, ..., 0. That is 61
                // ticks over about 61 seconds, and the 0 tick restores the send label in
                // onTimeChange.
                while (delayTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // shutdownNow in onDestroy ends the countdown here.
                        return;
                    }
                    timeData.time = String.valueOf(delayTime);
                    SendCodeTimeData tick = new SendCodeTimeData();
                    tick.time = timeData.time;
                    EventBus.getDefault().post(tick);
                    delayTime--;
                }
                // Restores the start value for the next send and re-enables sending from the
                // worker thread as well.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }

    private void submit() {
        if (!submitEnable) {
            return;
        }
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Bind_txt_6));
            return;
        }
        // Stored before the code check so the value is already in place whenever a bind request
        // goes out.
        bindMobile = mobile;
        String code = et_code.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showToastShort(getResources().getString(R.string.Bind_txt_5));
            return;
        }
        submitEnable = false;
        showProgress();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // "1" is the same type value the reply loop below matches to find the phone entry. The
        // number is sent as both external id and name, and the SMS code as token.
        param.put("type", "1");
        param.put("external_uid", mobile);
        param.put("external_name", mobile);
        param.put("token", code);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/bind?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                submitEnable = true;
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    BindResponse data = gson.fromJson(content, BindResponse.class);
                    if (data.getApi_code().equals("200")) {
                        // If data.data is null, this line throws and control falls into the
                        // parse-error branch, which re-enables submit.
                        ArrayList<Oauths> oauths = data.data.oauths;
                        if (oauths != null && oauths.size() != 0) {
                            for (Oauths oa : oauths) {
                                // Only entries of type "1" with an empty name are filled. For
                                // example, an entry with type "1" and external_name "" gets the
                                // submitted number.
                                if ("1".equals(oa.type) && TextUtils.isEmpty(oa.external_name)) {
                                    oa.external_name = bindMobile;//服务器可能未对external_name赋值，则自己赋值上
                                }
                            }
                        }
                        // The user info held by App is broadcast only when saveUserInfo returns
                        // true; the success toast and finish happen either way.
                        if (saveUserInfo(data.data)) {//保存用户数据
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                        showToastShort(data.getApi_msg(getResources().getString(R.string.Bind_txt_2)));
                        finish();
                    } else {
                        showToastShort(data.getApi_msg(getResources().getString(R.string.Bind_txt_3)));
                        submitEnable = true;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    submitEnable = true;
                }
                // Runs after every outcome of the success callback, including after finish(), so
                // the progress shown in submit is dismissed in each case.
                dismissProgress();
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data == null) {
            return;
        }
        // The worker's last tick is "0", which re-enables sending and restores the label. Any
        // other value shows the seconds left and keeps taps blocked.
        if ("0".equals(data.time)) {
            sendcodeEnable = true;
            tv_sendcode.setText(getResources().getString(R.string.Bind_txt_4));
        } else {
            sendcodeEnable = false;
            tv_sendcode.setText(data.time);
        }
    }
}
