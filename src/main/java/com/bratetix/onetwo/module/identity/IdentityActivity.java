/*
 * Collects a user's identity details, two ID photos, a bank choice and an agent choice, then
 * uploads them all in one POST and refreshes the stored user. Text edits and picker results both
 * lead into checkSubmit, which keeps the submit button disabled until every value is present. The
 * code button sends a request, then a pool-thread countdown posts SendCodeTimeData ticks over
 * EventBus to onTimeChange on the main thread, and sendcodeEnable is the flag both sides share to
 * block repeat sends. After a 200 submit, getUserInfo reloads the user and the activity finishes.
 */
package com.bratetix.onetwo.module.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.identity.agent.AgentChooseActivity;
import com.bratetix.onetwo.module.login.SendCodeTimeData;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.PhotoUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IdentityActivity extends BaseActivity implements TextWatcher {
    private ImageView iv_back;
    private TextView tv_sendcode;
    private TextView tv_submit;
    private ImageView iv_id_1;
    private ImageView iv_id_2;
    private EditText et_name;
    private EditText et_mobile;

    private EditText et_code;
    private EditText et_identify;
    private EditText et_job;
    /**
     * Local file paths set in onActivityResult and uploaded as files by submit; they stay null
     * until a photo is picked.
     */
    private String handIdPhotoPath;
    private String idPhotoPath;
    private ExecutorService mExecutorService;
    /**
     * Seconds left in the countdown, decremented by the worker thread and reset to 60 once it
     * ends.
     */
    private int delayTime = 60;
    private SendCodeTimeData timeData;
    /**
     * Guards sendCode against a second request: it is cleared before each request and set again on
     * failure or when the countdown reaches zero.
     */
    private boolean sendcodeEnable = true;
    private String tip1;

    private TextView tv_bank;
    private LinearLayout bankLL;
    /**
     * Bank code taken from the chooser result's "code" extra; tv_bank shows the "name" extra, and
     * only the code is sent.
     */
    private String banktype;
    private EditText et_count;
    private LinearLayout agentLL;
    private TextView tv_agent;
    /**
     * Agent code from the chooser's "code" extra; it is required by checkSubmit and sent only when
     * non-empty.
     */
    private String agentid;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, IdentityActivity.class);
        } else {
            intent.setClass(context, IdentityActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_identity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy before super.onDestroy,
        // so onTimeChange can receive ticks for the activity's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        iv_id_1 = findViewById(R.id.iv_id_1);
        iv_id_2 = findViewById(R.id.iv_id_2);
        et_name = findViewById(R.id.et_name);
        et_mobile = findViewById(R.id.et_mobile);
        et_code = findViewById(R.id.et_code);
        et_identify = findViewById(R.id.et_identify);
        et_job = findViewById(R.id.et_job);
        tv_sendcode = findViewById(R.id.tv_sendcode);
        tv_submit = findViewById(R.id.tv_submit);
        et_count = findViewById(R.id.et_count);
        tv_bank = findViewById(R.id.tv_bank);
        bankLL = findViewById(R.id.bankLL);
        agentLL = findViewById(R.id.agentLL);
        tv_agent = findViewById(R.id.tv_agent);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        iv_id_1.setOnClickListener(this);
        iv_id_2.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        et_code.addTextChangedListener(this);
        et_identify.addTextChangedListener(this);
        et_job.addTextChangedListener(this);
        et_mobile.addTextChangedListener(this);
        et_name.addTextChangedListener(this);
        et_count.addTextChangedListener(this);
        bankLL.setOnClickListener(this);
        agentLL.setOnClickListener(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // All six watched fields share this one watcher, so an edit to any of them re-checks the
        // whole form, not just the edited field.
        checkSubmit();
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
            case R.id.bankLL:
                chooseBank();
                break;
            case R.id.agentLL:
                chooseAgent();
                break;
            case R.id.iv_id_1:
                pickHandIdPhoto();
                break;
            case R.id.iv_id_2:
                pickIdPhoto();
                break;

        }
    }

    private void checkSubmit() {
        // Disabled first so that each early return leaves it off; it is enabled only after all ten
        // checks pass. For example, with every text filled and both photos picked but no agent
        // chosen, the agentid check returns and submit stays disabled.
        tv_submit.setEnabled(false);
        if (TextUtils.isEmpty(et_name.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_mobile.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_code.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(banktype)) {
            return;
        }
        if (TextUtils.isEmpty(et_count.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_identify.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_job.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(handIdPhotoPath)) {
            return;
        }
        if (TextUtils.isEmpty(idPhotoPath)) {
            return;
        }
        if (TextUtils.isEmpty(agentid)) {
            return;
        }

        tv_submit.setEnabled(true);
    }


    private void sendCode() {
        if (sendcodeEnable) {
            String mobile = et_mobile.getText().toString();
            if (TextUtils.isEmpty(mobile)) {
                showToastShort(getResources().getString(R.string.Iden_tip_4));
                return;
            }
            // Cleared before the request so taps during the call do nothing; each failing path
            // below sets it back, while a 200 leaves it off for the countdown.
            sendcodeEnable = false;
            HttpClient.ActionParam params = new HttpClient.ActionParam();
            params.put("mobile", mobile);
            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/code?", params, new HttpCallback() {
                @Override
                public void onFailure(Throwable throwable) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                    sendcodeEnable = true;
                }

                @Override
                public void onSuccess(String t) {
                    try {
                        ResponseResult result = new Gson().fromJson(t, ResponseResult.class);
                        if (result.getApi_code().equals("200")) {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.Iden_tip_2)));
                            // sendcodeEnable stays false here; the countdown's final "0" tick
                            // re-enables it.
                            timeStart();
                        } else {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.Iden_tip_3)));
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
     * The countdown runs on a pool thread and posts a fresh SendCodeTimeData copy for every tick.
     * After each one-second sleep it posts the remaining seconds, so the first post shows "60"
     * after about 1 s and the last shows "0" after about 61 s, which is 61 posts. It then resets
     * delayTime to 60 and allows sending again.
     */
    private void timeStart() {
        // Created on the first successful send and reused by later ones until onDestroy shuts it
        // down.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // One timeData instance is kept across countdowns and overwritten by the worker on
                // each tick; subscribers only ever receive the per-tick copies.
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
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
                // Reset so the next successful send counts down from 60 again.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data != null) {
            // The "0" tick is the last of a countdown, so it restores the Iden_txt_8 label and
            // allows sending; every earlier tick shows the seconds left and keeps sending blocked.
            if ("0".equals(data.time)) {
                sendcodeEnable = true;
                tv_sendcode.setText(getResources().getString(R.string.Iden_txt_8));
            } else {
                sendcodeEnable = false;
                tv_sendcode.setText(data.time);
            }
        }
    }


    private void pickHandIdPhoto() {
        // Request code 13 sends the picked image to handIdPhotoPath and iv_id_1 in
        // onActivityResult.
        PhotoUtil.pickImage(this, 13);
    }

    private void pickIdPhoto() {
        // Request code 14 sends the picked image to idPhotoPath and iv_id_2 in onActivityResult.
        PhotoUtil.pickImage(this, 14);
    }

    /**
     * handIdPhotoPath is uploaded as id_hand_pic and idPhotoPath as id_pic. agentid is added only
     * when it is non-empty.
     */
    private void submit() {
        // tip1 is kept so that onUploadProgress can rebuild this label with a percentage appended.
        tip1 = getResources().getString(R.string.Iden_tip_5);
        showProgress(tip1);
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("name", et_name.getText().toString());
        params.put("phone", et_mobile.getText().toString());
        // The code typed into et_code is sent under the "token" key.
        params.put("token", et_code.getText().toString());
        params.put("id_card_no", et_identify.getText().toString());
        params.put("job_desc", et_job.getText().toString());
        params.put("id_hand_pic", new File(handIdPhotoPath));
        params.put("id_pic", new File(idPhotoPath));
        params.put("banktype", banktype);
        params.put("banknumber", et_count.getText().toString());
        if (!TextUtils.isEmpty(agentid)) {
            params.put("agentid", agentid);
        }

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/userVerify?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                // For 1234 of 4096 bytes the ratio is about 0.3013, and times 100 that gives
                // "30.126953", cut to five characters as "30.12"; at completion "100.0" is exactly
                // five characters and is kept whole.
                String percent = String.valueOf(((float) bytesWritten / contentLength) * 100);
                if (percent.length() > 5) {
                    percent = percent.substring(0, 5);
                }
                showProgress(tip1 + " " + percent + "%");

            }

            @Override
            public void onSuccess(String t) {
                // Dismissed before parsing so the dialog closes on every success path, including a
                // parse error.
                dismissProgressAll();
                try {
                    ResponseResult result = new Gson().fromJson(t, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Iden_tip_6)));
                        // Only a 200 reloads the user and closes the form; any other code leaves
                        // it open for another attempt.
                        getUserInfo();
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Iden_tip_7)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });

    }

    private void getUserInfo() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        // Uses the stored session token, not the code field that submit sent under "token".
        params.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A failed refresh still closes the form, since the submit itself has already
                // succeeded.
                finish();
            }

            @Override
            public void onSuccess(String t) {
                try {
                    User user = new Gson().fromJson(t, User.class);
                    if (user.getApi_code().equals("200")) {
                        // The refreshed user is broadcast only when saveUserInfo returns true; a
                        // non-200 code or a parse error skips it without a message, and the
                        // activity finishes either way.
                        if (saveUserInfo(user)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }

                    }
                } catch (Exception e) {
                }
                finish();
            }
        });
    }

    private void chooseBank() {
        // The chooser's result comes back through onActivityResult, which reads its "code" and
        // "name" extras.
        BankChooseActivity.startFromResult(this, null);
    }

    private void chooseAgent() {
        AgentChooseActivity.startFromResult(this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or chooser leaves earlier selections untouched.
        if (resultCode == RESULT_OK) { // 操作成功

            if (requestCode == 13) {
                handIdPhotoPath = PhotoUtil.getImagePath(this, data.getData());
                ImageLoader.loadResizedSource(this, iv_id_1, 150, 150, handIdPhotoPath);
                // Picked photos and chooser results do not pass through the TextWatcher, so each
                // branch calls checkSubmit itself.
                checkSubmit();
            } else if (requestCode == 14) {
                idPhotoPath = PhotoUtil.getImagePath(this, data.getData());
                ImageLoader.loadResizedSource(this, iv_id_2, 150, 150, idPhotoPath);
                checkSubmit();
            } else if (requestCode == 15) {
                banktype = data.getStringExtra("code");
                tv_bank.setText(data.getStringExtra("name"));
                checkSubmit();
            } else if (requestCode == 17) {
                agentid = data.getStringExtra("code");
                tv_agent.setText(data.getStringExtra("name"));
                checkSubmit();
            }
        }
    }
}
