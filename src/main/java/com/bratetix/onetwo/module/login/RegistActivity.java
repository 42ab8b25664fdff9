/*
 * Runs the registration screen, where the user enters a mobile number, requests a verification
 * code and then submits a password with that code. A successful code request starts a countdown on
 * a background thread. The countdown posts SendCodeTimeData events on the default EventBus, and
 * this activity receives them on the main thread to update the send-code label. Submitting checks
 * the inputs, posts the registration, and on success stores the returned token and userid, sets a
 * registration tag and finishes. The two enable flags ignore repeat taps while a request or
 * countdown is in progress.
 */
package com.bratetix.onetwo.module.login;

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
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.LoginResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegistActivity extends BaseActivity {

    private ImageView iv_back;
    private EditText et_pwd;
    private EditText et_pwd_confirm;
    private EditText et_mobile;
    private EditText et_code;

    private TextView tv_sendcode;
    private TextView tv_submit;

    /**
     * Cleared when a code request starts. It is set back to true on a network failure, a non-200
     * reply, a parse error, the end of the countdown, or a "0" tick.
     */
    private boolean sendcodeEnable = true;
    private boolean submitEnable = true;
    /**
     * Created on first use and reused by later countdowns; the worker thread writes the latest
     * value into it.
     */
    private SendCodeTimeData timeData;
    private ExecutorService mExecutorService;
    /**
     * Counts down from 60 to 0 on the worker thread and is reset to 60 when the loop ends.
     */
    private int delayTime = 60;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RegistActivity.class);
        } else {
            intent.setClass(context, RegistActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_regist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; while registered, onTimeChange receives every
        // SendCodeTimeData posted on the default bus.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onDestroy() {
        // Null until the first successful code request creates the pool.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_confirm);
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

    /**
     * The mobile number is only checked for being non-empty. The flag is cleared before the
     * request, so taps while the request is pending return at once.
     */
    private void sendCode() {
        if (!sendcodeEnable) {
            return;
        }
        String mobile = et_mobile.getText().toString();//手机号不能为空
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));
            return;
        }
        sendcodeEnable = false;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("mobile", mobile);
        param.put("from", "reg");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/code?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                sendcodeEnable = true;
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(t, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {// 验证码发送成功
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Pwd_tip_2)));
                        // On success the flag stays false; the countdown re-enables it.
                        timeStart();//倒计时
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Pwd_tip_6)));
                        sendcodeEnable = true;
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    sendcodeEnable = true;
                }

            }
        });
    }

    /**
     * Each call submits a new task to the cached pool, and the tasks share delayTime and timeData.
     * Starting from 60, the task sleeps one second and then posts "60", then "59", and so on down
     * to "0". That is 61 events about a second apart, after which it resets delayTime and
     * re-enables sending.
     */
    private void timeStart() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                // The starting value is stored before the first sleep, but no event is posted
                // until a second has passed.
                timeData.time = String.valueOf(delayTime);
                while (delayTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // shutdownNow in onDestroy ends the countdown here.
                        return;
                    }
                    timeData.time = String.valueOf(delayTime);
                    // Each tick posts its own copy, so a queued event keeps the value it was
                    // posted with.
                    SendCodeTimeData tick = new SendCodeTimeData();
                    tick.time = timeData.time;
                    EventBus.getDefault().post(tick);
                    delayTime--;
                }
                // Reset so the next countdown again starts from 60.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }

    /**
     * Checks run in order: mobile, password, confirmation, then equality. Each failure shows a
     * toast and returns before the flag is cleared. The code field is sent as typed, without a
     * check.
     */
    private void submit() {
        if (!submitEnable) {
            return;
        }

        String mobile = et_mobile.getText().toString();//手机号不能为空
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));
            return;
        }
        String pwd = et_pwd.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_8));
            return;
        }
        String pwd_confirm = et_pwd_confirm.getText().toString();
        if (TextUtils.isEmpty(pwd_confirm)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_8));
            return;
        }
        if (!pwd.equals(pwd_confirm)) {
            showToastShort(getResources().getString(R.string.Pwd_tip_3));
            return;
        }

        submitEnable = false;

        showProgress();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("type", "1");
        // The mobile number serves as both external_uid and external_name.
        param.put("external_uid", mobile);// 手机号
        param.put("external_name", mobile);
        param.put("password", pwd);
        param.put("code", et_code.getText().toString());

        // Set before the request goes out, whatever the outcome.
        App.getApp().setLoginType("");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users_oauth?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                submitEnable = true;
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    LoginResponse login_response = gson.fromJson(t, LoginResponse.class);
                    // Only a 200 code leads to saving the token and userid. If that save succeeds,
                    // the registration tag is stored and the screen closes.
                    if (login_response.getApi_code().equals("200")) {//注册成功

                        if (saveLoginInfo(login_response)) {
                            App.getApp().saveRegistTag(true);
                            finish();
                        } else {
                            showToastShort(getResources().getString(R.string.Login_tip_1));
                        }
                    } else {// 其他返回码
                        showToastShort(login_response.getApi_msg(getResources().getString(R.string.Regist_tip_2)));
                        submitEnable = true;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    submitEnable = true;
                }
                // Reached after every path in onSuccess, including parse errors; onFailure
                // dismisses the progress on its own.
                dismissProgress();
            }
        });
    }

    /**
     * Only the token and userid are copied into a new UserInfo. Returns true unless creating or
     * saving it throws.
     */
    private boolean saveLoginInfo(LoginResponse login_response) {
        boolean result = false;
        UserInfo info = new UserInfo();
        try {
            info.token = login_response.token;
            info.userid = login_response.userid;
            App.getApp().saveUserInfo(info);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Ticks are posted from the worker thread, and ThreadMode.MAIN delivers them on the main
     * thread, where the label may be changed. A "0" tick restores the label text and re-enables
     * sending. Any other value shows the remaining seconds and keeps sending disabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData timeData) {
        if (timeData == null) {
            return;
        }
        if ("0".equals(timeData.time)) {
            sendcodeEnable = true;
            tv_sendcode.setText(getResources().getString(R.string.Pwd_txt_4));
        } else {
            sendcodeEnable = false;
            tv_sendcode.setText(timeData.time);
        }
    }
}
