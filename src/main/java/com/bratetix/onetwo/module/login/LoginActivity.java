/*
 * Signs a user in with a mobile number and password, or through QQ, WEIXIN or SINA authorization
 * obtained with UMShareAPI, and posts the credentials or platform profile to the server's login
 * endpoints. A response with api_code "200" is saved to App as a new UserInfo, and checkUser then
 * posts LoginSuccessData on EventBus and closes the screen. The same check runs in every onResume,
 * so a saved user closes the screen as soon as it appears. Each login path records a login type in
 * App before its request, and onDestroy reads that type to revoke the matching platform
 * authorization.
 */
package com.bratetix.onetwo.module.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import com.bratetix.onetwo.pojo.login.LoginResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements UMAuthListener {
    private TextView tv_login;
    private TextView tv_regist;
    private TextView tv_forget;
    private EditText et_mobile;
    private EditText et_pwd;

    private TextView login_tv_clause;//用户即代表你同意服务条款
    private ImageView login_iv_weichat;
    private ImageView login_iv_qq;
    private ImageView login_iv_weibo;
    private ImageView iv_back;
    /**
     * Created lazily by login(); onDestroy and onActivityResult call UMShareAPI.get(this)
     * directly, so they do not depend on this field being set.
     */
    private UMShareAPI mUMShareAPI;


    /**
     * A non-null intent from the caller is reused with its target changed to this class, so any
     * extras it holds reach the new screen; a null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent from) {
        Intent intent;
        if (from == null) {
            intent = new Intent(context, LoginActivity.class);
        } else {
            intent = from;
            intent.setClass(context, LoginActivity.class);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle bundle) {
        setContentView(R.layout.activity_login);
    }


    @Override
    protected void afterOnCreate(Bundle bundle) {
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes to the foreground, including the first time, so any
        // saved user info makes it post success and finish without input.
        checkUser();
    }

    @Override
    protected void onDestroy() {
        // Revokes the authorization of the platform used for the last login: "3" for QQ, "4" for
        // WEIXIN and "2" for SINA, matching the values set in loginQQ, loginWX and loginSina. The
        // empty type set by password login matches no branch. Exceptions are swallowed so that
        // release and super.onDestroy still run.
        try {
            String type = App.getApp().getLoginType();
            if ("3".equals(type)) {
                UMShareAPI.get(this).deleteOauth(LoginActivity.this, SHARE_MEDIA.QQ, null);
            } else if ("4".equals(type)) {
                UMShareAPI.get(this).deleteOauth(LoginActivity.this, SHARE_MEDIA.WEIXIN, null);
            } else if ("2".equals(type)) {
                UMShareAPI.get(this).deleteOauth(LoginActivity.this, SHARE_MEDIA.SINA, null);
            }
        } catch (Exception e) {

        }
        UMShareAPI.get(this).release();

        super.onDestroy();
    }

    @Override
    protected void onInitViews(Bundle bundle) {
        super.onInitViews(bundle);
        // Underlines the terms text through its paint flags; login_tv_clause must already have
        // been found in onFindView.
        login_tv_clause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//底部横线
    }

    @Override
    protected void onFindView(Bundle bundle) {
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_regist = (TextView) findViewById(R.id.tv_regist);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_pwd = (EditText) findViewById(R.id.et_pwd);

        login_tv_clause = (TextView) findViewById(R.id.login_tv_clause);
        login_iv_weichat = (ImageView) findViewById(R.id.login_iv_weichat);
        login_iv_qq = (ImageView) findViewById(R.id.login_iv_qq);
        login_iv_weibo = (ImageView) findViewById(R.id.login_iv_weibo);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onSetListener(Bundle bundle) {
        super.onSetListener(bundle);
        // Every clickable view uses this activity as its listener, so all taps are dispatched by
        // view id in onClick.
        tv_regist.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
        login_iv_weichat.setOnClickListener(this);
        login_iv_qq.setOnClickListener(this);
        login_iv_weibo.setOnClickListener(this);

        login_tv_clause.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.tv_login: {
                checkLogin();
                break;
            }
            case R.id.tv_regist: {//去注册
                toRegistActivity();
                break;
            }
            case R.id.tv_forget: {//忘记密码
                toPwdActivity();
                break;
            }
            case R.id.login_iv_weichat: {//微信
                login(SHARE_MEDIA.WEIXIN);
                break;
            }
            case R.id.login_iv_qq: {//qq
                login(SHARE_MEDIA.QQ);
                break;
            }
            case R.id.login_iv_weibo: {//微博
                login(SHARE_MEDIA.SINA);
                break;
            }
            case R.id.login_tv_clause: {//用户即代表你同意服务条款
                Intent intent = new Intent();
                // The terms page is opened in WebActivity, which receives the page address in the
                // "url" extra and the screen title from Login_txt_11 in the "title" extra.
                intent.putExtra("url", ApiEndpoints.API_BASE_URL + "iumobile_beibei/apis/help_page.php?userid=4&type=new");
                intent.putExtra("title", getResources().getString(R.string.Login_txt_11));
                WebActivity.startFrom(this, intent);
                break;
            }
        }
    }

    private void toRegistActivity() {
        RegistActivity.startFrom(this, null);
    }

    private void toPwdActivity() {
        PwdActivity.startFrom(this, null);
    }

    private void checkUser() {
        // A non-null saved user counts as logged in. This runs from onResume and again after a
        // successful save in either login callback.
        if (App.getApp().getUserInfo() != null) {
            nextActivity();
        }
    }

    /**
     * Checks the mobile number first and then the password. An empty field shows its own toast and
     * stops before any request is sent. Only when both fields are filled is the progress dialog
     * shown and the login posted.
     */
    private void checkLogin() {
        String mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showToastShort(getResources().getString(R.string.Login_txt_2));
        } else {
            String pwd = et_pwd.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                showToastShort(getResources().getString(R.string.Login_txt_3));
            } else {
                showProgress();
                HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
                actionParam.put("username", mobile);
                actionParam.put("password", pwd);
                // Clearing the type means onDestroy revokes no third-party authorization after a
                // password login.
                App.getApp().setLoginType("");//登录类型
                HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users_login?", actionParam, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String json) {
                        // Any exception thrown while parsing or reading the response is reported
                        // with the JSON parse error toast instead of propagating.
                        try {
                            Gson gson = new Gson();
                            LoginResponse responseResult = gson.fromJson(json, LoginResponse.class);
                            // Only the string "200" counts as success; any other code shows the
                            // text getApi_msg returns for Login_tip_1.
                            if (responseResult.getApi_code().equals("200")) {
                                boolean saveOk = saveLoginInfo(responseResult);
                                if (saveOk) {
                                    // Reads back the user just saved and, when present, posts
                                    // success and finishes.
                                    checkUser();
                                } else {
                                    showToastShort(getResources().getString(R.string.Login_tip_1));
                                }
                            } else {
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Login_tip_1)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                        // Placed after the try block so that the progress dialog closes on every
                        // success-path outcome, including a caught exception.
                        dismissProgress();
                    }
                });
            }
        }
    }

    //======================================================= 第3方登录
    private void login(SHARE_MEDIA platform) {
        if (mUMShareAPI == null) {
            mUMShareAPI = UMShareAPI.get(this);
        }
        // This activity is the auth listener, so the result arrives in onStart, then onComplete,
        // onError or onCancel.
        mUMShareAPI.getPlatformInfo(LoginActivity.this, platform, LoginActivity.this);
    }

    @Override
    public void onStart(SHARE_MEDIA platform) {
        // Each of onError, onComplete and onCancel dismisses the dialog shown here.
        showProgress();
    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        dismissProgress();
        showToastShort(getResources().getString(R.string.Login_Oauth_failure));
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        // The dialog closes here, and loginPlatform shows it again for the server request.
        dismissProgress();

        switch (platform) {
            case QQ: {
                String openId = data.get("openid");
                String access_token = data.get("access_token");
                String screen_name = data.get("screen_name");
                String profile_image_url = data.get("profile_image_url");
                String gender = data.get("gender");
                // QQ reports gender as text; "女" is sent as "0" and any other value as "1".
                loginQQ(openId, access_token, screen_name, profile_image_url, gender.equals("女") ? "0" : "1");
                break;
            }
            case WEIXIN: {
                String screen_name = data.get("screen_name");
                String profile_image_url = data.get("profile_image_url");
                String gender = data.get("gender");
                String openid = data.get("openid");//WX openid
                String unionid = data.get("unionid");//WX unionID
                // WEIXIN reports gender as "0" or another value; "0" stays "0" and anything else
                // becomes "1". The unionid is passed first and becomes the external id.
                loginWX(unionid, openid, screen_name, profile_image_url, gender.equals("0") ? "0" : "1");
                break;
            }
            case SINA: {
                String screen_name = data.get("screen_name");
                String profile_image_url = data.get("profile_image_url");
                String gender = data.get("gender");
                String uid = data.get("uid");
                // SINA reports gender as a letter; "f" is sent as "0" and anything else as "1".
                loginSina(uid, screen_name, profile_image_url, gender.equals("f") ? "0" : "1");
                break;
            }
        }
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        dismissProgress();
        showToastShort(getResources().getString(R.string.Login_Oauth_failure));
    }

    /**
     * The type "3" is both the request's platform code and the login type stored in App. It is
     * stored before the request, so onDestroy revokes QQ authorization even if the server login
     * fails.
     */
    private void loginQQ(String openId, String accessToken, String nickname, String icon, String gender) {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("type", "3");
        actionParam.put("external_uid", openId);
        actionParam.put("access_token", accessToken);
        actionParam.put("external_name", nickname);
        actionParam.put("avatar", icon);
        actionParam.put("gender", gender);
        App.getApp().setLoginType("3");
        loginPlatform(actionParam);
    }

    private void loginWX(String unionid, String openId, String nickname, String icon, String gender) {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("type", "4");
        // The unionid is sent as both external_uid and other, and the openid is sent separately.
        actionParam.put("external_uid", unionid);
        actionParam.put("other", unionid);
        actionParam.put("openid", openId);//WX openid
        actionParam.put("external_name", nickname);
        actionParam.put("avatar", icon);
        actionParam.put("gender", gender);
        App.getApp().setLoginType("4");
        loginPlatform(actionParam);
    }

    private void loginSina(String uid, String nickname, String icon, String gender) {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("type", "2");
        actionParam.put("external_uid", uid);
        actionParam.put("external_name", nickname);
        actionParam.put("avatar", icon);
        actionParam.put("gender", gender);
        App.getApp().setLoginType("2");
        loginPlatform(actionParam);
    }

    /**
     * Shared by the three platform logins. It posts the prepared parameters to users_oauth and
     * handles the reply like a password login. One extra step applies: a successful response whose
     * is_reg is "true" also sets the registration tag.
     */
    private void loginPlatform(HttpClient.ActionParam actionParam) {
        showProgress();
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users_oauth?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    LoginResponse responseResult = gson.fromJson(json, LoginResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        boolean saveOk = saveLoginInfo(responseResult);
                        if (saveOk) {
                            // The registration tag is set only after the user info saved
                            // successfully, and before checkUser closes the screen.
                            if ("true".equals(responseResult.is_reg)) {
                                App.getApp().saveRegistTag(true);
                            }
                            checkUser();
                        } else {
                            showToastShort(getResources().getString(R.string.Login_tip_1));
                        }
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Login_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Runs after every success-path outcome, so the dialog shown at the start of this
                // method is always dismissed.
                dismissProgress();
            }
        });
    }

    /**
     * Copies only the token and userid into a new UserInfo and stores it in App. It returns false
     * only when that throws, which makes callers show Login_tip_1 and keep the screen open.
     */
    private boolean saveLoginInfo(LoginResponse responseResult) {
        UserInfo userInfo = new UserInfo();
        try {
            userInfo.token = responseResult.token;
            userInfo.userid = responseResult.userid;
            App.getApp().saveUserInfo(userInfo);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI so the platform authorization screen can report
        // back to this listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void nextActivity() {
        // Subscribers learn of the login through this event before the screen finishes.
        EventBus.getDefault().post(new LoginSuccessData());
        finish();
    }
}
