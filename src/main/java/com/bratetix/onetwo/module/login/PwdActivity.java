/*
 * Resets a password by SMS code. The send button posts the mobile number to the code endpoint with
 * the scene "findpwd". On success a background thread counts down from 60 and posts
 * SendCodeTimeData events, which onTimeChange applies to the send button on the main thread.
 * Submit checks four fields, then posts the mobile number, new password and code, and the screen
 * finishes when the server accepts them. The flags sendcodeEnable and submitEnable block repeated
 * taps while a request or countdown is in progress, and EventBus registration lasts from onCreate
 * to onDestroy.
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
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 密码 -- 修改
 */
public class PwdActivity extends BaseActivity {

    /**
     * Seconds left in the countdown; the worker thread decrements it and sets it back to 60 when a
     * countdown finishes.
     */
    private int delayTime = 60;
    /**
     * Set to false from the moment a code is requested until the request fails or the countdown
     * reaches zero. It is written by network callbacks, the worker thread and onTimeChange.
     */
    private boolean sendcodeEnable = true;
    /**
     * Set to false while a reset request is pending; it is restored on any failure and left false
     * after success because the screen finishes.
     */
    private boolean submitEnable = true;
    /**
     * One instance tracks the current value; each tick posts its own copy.
     */
    private SendCodeTimeData timeData;
    /**
     * Created on the first countdown and reused by later ones; shutdownNow in onDestroy interrupts
     * a running countdown.
     */
    private ExecutorService mExecutorService;
    private ImageView iv_back;
    private EditText et_pwd;
    private EditText et_pwd_confirm;
    private EditText et_mobile;
    private EditText et_code;
    private TextView tv_sendcode;
    private TextView tv_submit;


    public static void startFrom(Context context, Intent from) {
        Intent intent;
        if (from == null) {
            intent = new Intent(context, PwdActivity.class);
        } else {
            intent = from;
            intent.setClass(context, PwdActivity.class);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle bundle) {
        setContentView(R.layout.activity_pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration lets onTimeChange receive countdown ticks; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle bundle) {

    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdown stops new tasks, and shutdownNow interrupts the sleeping countdown so its
            // thread returns.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle bundle) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_confirm);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    protected void onSetListener(Bundle bundle) {
        super.onSetListener(bundle);
        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.tv_sendcode: {
                sendCode();
                break;
            }
            case R.id.tv_submit: {
                submit();
                break;
            }
        }
    }

    private void sendCode() {
        // Ignores taps while a code request is pending or a countdown is running.
        if (!sendcodeEnable) {
            return;
        }
        String trim = et_mobile.getText().toString();
        if (TextUtils.isEmpty(trim)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));//手机号不能为空
        } else {
            // Disabled before the request so that a second tap cannot send another code. Failure,
            // a non-200 code and a parse error each re-enable it.
            sendcodeEnable = false;
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            param.put("mobile", trim);
            param.put("from", "findpwd");//验证码场景：找回密码
            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/code?", param, new HttpCallback() {
                @Override
                public void onFailure(Throwable error) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                    sendcodeEnable = true;
                }

                @Override
                public void onSuccess(String json) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseResult = gson.fromJson(json, ResponseResult.class);
                        if (responseResult.getApi_code().equals("200")) {
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_2)));//已经向您手机发送了验证码
                            // On success sending stays disabled; the countdown re-enables it when
                            // it ends.
                            timeStart();//倒计时:60秒
                        } else {
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_6)));//发送失败
                            sendcodeEnable = true;
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        sendcodeEnable = true;
                    }
                }
            });
        }

    }

    /**
     * Trace: delayTime starts at 60, so after one second "60" is posted, then "59" and so on down
     * to "0". That makes 61 ticks, one second apart, before the loop exits with delayTime at -1.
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
                // Sets the starting value before the loop; the first event goes out only after the
                // first one-second sleep.
                timeData.time = String.valueOf(delayTime);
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
                // Resetting to 60 lets the next countdown start from the full value; sending is
                // enabled here as well as by the "0" tick.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }


    /**
     * Checks the mobile number, the code, the password and the confirmation, in that order; each
     * failure shows a toast and sends nothing. An empty confirmation uses the same message as an
     * empty password. A mismatch between the two passwords is checked last.
     */
    private void submit() {
        if (!submitEnable) {
            return;
        }
        String mobileTrim = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobileTrim)) {
            showToastShort(getResources().getString(R.string.Pwd_txt_2));//手机号不能为空
        } else {
            String codeTrim = et_code.getText().toString();
            if (TextUtils.isEmpty(codeTrim)) {
                showToastShort(getResources().getString(R.string.Pwd_txt_3));//验证码不能为空
            } else {
                String pwd = et_pwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    showToastShort(getResources().getString(R.string.Pwd_txt_8));//密码不能为空
                } else {
                    String pwd_confirm = et_pwd_confirm.getText().toString();
                    if (TextUtils.isEmpty(pwd_confirm)) {
                        showToastShort(getResources().getString(R.string.Pwd_txt_8));//密码不能为空
                    } else {
                        if (!pwd.equals(pwd_confirm)) {
                            showToastShort(getResources().getString(R.string.Pwd_tip_3));//两次输入的密码不一致
                        } else {
                            // Blocks repeated submits until this request completes.
                            submitEnable = false;
                            showProgress();
                            HttpClient.ActionParam param = new HttpClient.ActionParam();
                            param.put("mobile", mobileTrim);
                            param.put("password", pwd);
                            param.put("code", codeTrim);
                            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/reset-pwd?", param, new HttpCallback() {
                                @Override
                                public void onFailure(Throwable error) {
                                    super.onFailure(error);
                                    submitEnable = true;
                                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                                    dismissProgress();
                                }

                                @Override
                                public void onSuccess(String json) {
                                    try {
                                        Gson gson = new Gson();
                                        ResponseResult responseResult = gson.fromJson(json, ResponseResult.class);
                                        if (responseResult.getApi_code().equals("200")) {
                                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_1)));//修改成功
                                            // On success the screen finishes, so submitEnable
                                            // stays false.
                                            finish();
                                        } else {
                                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Pwd_tip_5)));//修改失败
                                            submitEnable = true;
                                        }
                                    } catch (Exception e) {
                                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                                        submitEnable = true;
                                    }
                                    // Runs after every success-path outcome, so the progress
                                    // dialog always closes.
                                    dismissProgress();
                                }
                            });
                        }
                    }
                }
            }
        }

    }

    /**
     * MAIN thread mode delivers ticks posted from the worker thread on the UI thread, where the
     * button text may be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data == null) {
            return;
        }
        // "0" is the last tick, and the button text goes back to its Pwd_txt_4 label. Any other
        // value shows the remaining seconds and keeps sending disabled.
        if ("0".equals(data.time)) {
            sendcodeEnable = true;
            tv_sendcode.setText(getResources().getString(R.string.Pwd_txt_4));//获取验证码
        } else {
            sendcodeEnable = false;
            tv_sendcode.setText(data.time);
        }
    }
}
