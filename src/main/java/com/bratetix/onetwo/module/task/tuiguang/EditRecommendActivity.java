/*
 * Lets the user enter a value that is saved on the server as tuijianren, and only lets them leave
 * the screen when the cached user info allows it. afterOnCreate pre-fills the field from App's
 * cached UserInfo, so et_what must already be bound by onFindView. Submitting posts the text to
 * w11/users/save. A reply with api code "200" goes through saveUserInfo, the cached user info is
 * posted on EventBus and the screen finishes. Both the back icon and the system back key go
 * through exit(), which finishes only when canExitFromRecommentPage() returns true.
 */
package com.bratetix.onetwo.module.task.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.login.User;

import org.greenrobot.eventbus.EventBus;

import lib.okhttp.simple.HttpCallback;

public class EditRecommendActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_submit;
    private EditText et_what;

    /**
     * Reuses the caller's intent when one is given, keeping its extras and retargeting it at this
     * class; null gets a fresh explicit intent.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditRecommendActivity.class);
        } else {
            intent.setClass(context, EditRecommendActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawa_recommend);
    }
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        et_what.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Null or empty cached text leaves the field as the layout defines it.
        if(!TextUtils.isEmpty(App.getApp().getUserInfo().tuijianren)){
            et_what.setText(App.getApp().getUserInfo().tuijianren);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_submit = (ImageView) findViewById(R.id.iv_submit);
        et_what = (EditText) findViewById(R.id.et_what);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_submit.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                exit();
                break;
            case R.id.iv_submit:
                submit();
                break;
        }
    }

    private void submit() {
        // The keyboard is hidden before validation, so it closes even when the input is rejected.
        hideSoftInput(et_what);

        String nickstr = et_what.getText().toString();


        // Only empty text is refused; whitespace-only input is not empty and is sent as is.
        if (TextUtils.isEmpty(nickstr)) {
            showToastShort(getResources().getString(R.string.Edit_tip_4));
            return;
        }

        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("tuijianren", nickstr);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/save?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable arg0) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String arg0) {
                try {
                    Gson gson = new Gson();
                    // Any exception here, including a reply that does not parse into a User, ends
                    // in the parse-error toast and the screen stays open.
                    User result = gson.fromJson(arg0, User.class);
                    if (result.getApi_code().equals("200")) {
                        // When saveUserInfo returns false nothing else happens here and the screen
                        // stays open.
                        if (saveUserInfo(result)) {
                            // Posts App's cached UserInfo, not the parsed reply, so subscribers
                            // see whatever saveUserInfo left cached.
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                            finish();
                        }
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Routed through exit() so the system back key is held to the same check as the back icon.
     */
    @Override
    public void onBackPressed() {
        exit();
    }


    private void exit() {
        // When leaving is refused the screen stays and shows Edit_tip_4, the same text as the
        // empty-input toast.
        boolean canBack = App.getApp().getUserInfo().canExitFromRecommentPage();
        if (canBack) {
            finish();
        } else {
            showToastLong(getResources().getString(R.string.Edit_tip_4));
        }
    }
}
