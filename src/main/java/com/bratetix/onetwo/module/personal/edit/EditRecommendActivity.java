/*
 * Edits the user's tuijianren field and saves it on the server. Submit posts the text; on api_code
 * 200 the returned User goes to saveUserInfo, the stored user info is posted on EventBus and the
 * screen closes. Leaving is gated: the back icon and the system back key both go through exit,
 * which closes only when the stored user info allows it. Empty input and a refused exit show the
 * same Edit_tip_4 message.
 */
package com.bratetix.onetwo.module.personal.edit;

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
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.login.User;

import org.greenrobot.eventbus.EventBus;

import lib.okhttp.simple.HttpCallback;

public class EditRecommendActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;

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
        setContentView(R.layout.activity_editrecommend);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Prefills only when a value is stored and leaves the field untouched otherwise.
        if(!TextUtils.isEmpty(App.getApp().getUserInfo().tuijianren)) {
            et_what.setText(App.getApp().getUserInfo().tuijianren);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_what = (EditText) findViewById(R.id.et_what);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                exit();
                break;
            case R.id.tv_submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        hideSoftInput(et_what);
        String what = et_what.getText().toString();
        if (TextUtils.isEmpty(what)) {
            showToastShort(getResources().getString(R.string.Edit_tip_4));
        } else {
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            param.put("tuijianren", what);
            // Only the tuijianren value is added to this request's parameters.
            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/save?", param, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        Gson gson = new Gson();
                        User user = gson.fromJson(result, User.class);
                        if (user.getApi_code().equals("200")){
                            // The screen closes only when saveUserInfo reports success; otherwise
                            // it stays open and no toast is shown here.
                            if(saveUserInfo(user)) {
                                // Subscribers receive the app's user info as read after
                                // saveUserInfo.
                                EventBus.getDefault().post(App.getApp().getUserInfo());
                                finish();
                            }
                        } else {
                            // Other codes show the server message with Edit_tip_3 as fallback; a
                            // null or unparsable result ends in the catch with the JSON error
                            // toast.
                            showToastShort(user.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Skipping super keeps the system back key from closing the screen without passing the exit
     * check.
     */
    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // canExitFromRecommentPage decides alone whether the page may close; if it refuses, the
        // user stays here with a long toast.
        if(App.getApp().getUserInfo().canExitFromRecommentPage()) {
            finish();
        }else {
            showToastLong(getResources().getString(R.string.Edit_tip_4));
        }
    }
}
