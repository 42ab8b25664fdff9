/*
 * Sends the user to the web feedback page: once created, the activity starts WebActivity with a
 * feedback URL carrying the current user's token, then finishes itself. It also holds a native
 * form with a back button, a submit button and a text field, whose clicks route through onClick.
 * submit reads the text and rejects empty input with a toast. Otherwise it sends the text to the
 * feedback endpoint and closes the screen only when the reply's code is "200".
 */
package com.bratetix.onetwo.module.setting.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.widget.activity.WebActivity;

import lib.okhttp.simple.HttpCallback;

import org.json.JSONObject;

/**
 * 用户反馈
 */
public class FeedBackActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;


    /**
     * Starts the activity from any Context; no extras are added, so the screen needs no input from
     * the caller.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle bundle) {
        setContentView(R.layout.activity_feedback);

    }

    // 直接打开网页版反馈页面，并关闭本页面
    @Override
    protected void afterOnCreate(Bundle bundle) {
        Intent intent = new Intent();
        // The URL is the API base plus the feedback page path and a query ending in the token of
        // the user currently held by App, appended as raw text.
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "zww/feedback.php?testwx=1&from=android&token=" + App.getApp().getUserInfo().token);
        WebActivity.startFrom(this, intent);
        // Finishing right after the launch removes this screen, so leaving the web page returns to
        // whatever started the feedback screen.
        finish();
    }

    @Override
    protected void onFindView(Bundle bundle) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_what = (EditText) findViewById(R.id.et_what);
    }

    @Override
    protected void onSetListener(Bundle bundle) {
        super.onSetListener(bundle);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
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
        String feedback = et_what.getText().toString();
        // TextUtils.isEmpty catches only a zero-length string; input of just spaces passes and is
        // sent.
        if (TextUtils.isEmpty(feedback)) {
            showToastShort(getResources().getString(R.string.Help_txt_4));
            return;
        }
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.setAction("save");
        params.put("textarea", feedback);
        params.put("returntype", "json");
        // The text goes out as a GET request with action "save" and returntype "json"; how
        // ActionParam encodes these is decided by HttpClient.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "ajax/feedback.php?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo);
                    String status = json.optString("code");
                    String info = json.optString("info");
                    // Both branches toast the server's info text; only code "200" closes the
                    // screen, so on any other code the typed text stays for a retry.
                    if ("200".equals(status)) {
                        showToastShort(info);
                        finish();
                    } else {
                        showToastShort(info);
                    }
                } catch (Exception e) {
                    // Reached when the reply is not a JSON object, for example an HTML error page.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

}
