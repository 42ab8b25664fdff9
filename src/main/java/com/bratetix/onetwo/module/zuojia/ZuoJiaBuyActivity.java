/*
 * Shows one horse item received through the "horse" intent extra and buys it for the account
 * number in et_usernumber, which starts as the logged-in user's own number. The user can switch to
 * another number. The okMode flag, kept in step with the field by a text watcher, decides whether
 * the confirm row reverts to the own account or looks the typed number up. The lookup stores the
 * nickname in mUserName and posts a UserInfoData event, which EventBus delivers on the main thread
 * to onUserInfoChange. Submitting sends a GET purchase request and closes the screen on api_code
 * "200".
 */
package com.bratetix.onetwo.module.zuojia;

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
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.shop.HorseItem;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZuoJiaBuyActivity extends BaseActivity {
    /**
     * Horse being bought, read from the "horse" extra; it stays null when the extra is absent, and
     * showHorseInfo then finishes the activity.
     */
    private HorseItem mHorse;

    /**
     * Reuses the caller's intent so its extras, such as "horse", carry over, and only retargets it
     * at this activity; a null intent yields one with no extras, so the screen closes itself in
     * showHorseInfo.
     */
    public static void startFrom(Context context, Intent in) {
        if (in == null) {
            in = new Intent(context, ZuoJiaBuyActivity.class);
        } else {
            in.setClass(context, ZuoJiaBuyActivity.class);
        }
        context.startActivity(in);
    }

    /**
     * The HorseItem travels as a Serializable extra under the same "horse" key that onGetIntent
     * reads back.
     */
    public static void startFrom(Context context, HorseItem horse) {
        Intent in = new Intent(context, ZuoJiaBuyActivity.class);
        in.putExtra("horse", horse);
        context.startActivity(in);
    }


    private ImageView iv_back;
    private ImageView iv_car;
    private LinearLayout otherLL;
    private LinearLayout otherokLL;
    private TextView tv_other;
    private TextView tv_time;
    private TextView tv_price;
    private TextView tv_name;
    private TextView tv_exp;
    private EditText et_usernumber;
    private TextView tv_nick;
    private TextView tv_submit;
    private TextView tv_balancename;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zuojiabuy);
    }

    @Override
    protected void onGetIntent(Intent in) {
        super.onGetIntent(in);
        mHorse = (HorseItem) in.getSerializableExtra("horse");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister call in onDestroy, so onUserInfoChange can receive events for
        // the whole life of the activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showHorseInfo();

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        iv_car = findViewById(R.id.iv_car);
        otherLL = findViewById(R.id.otherLL);
        otherokLL = findViewById(R.id.otherokLL);
        tv_other = findViewById(R.id.tv_other);
        tv_time = findViewById(R.id.tv_time);
        tv_price = findViewById(R.id.tv_price);
        tv_name = findViewById(R.id.tv_name);
        tv_exp = findViewById(R.id.tv_exp);
        et_usernumber = findViewById(R.id.et_usernumber);
        tv_nick = findViewById(R.id.tv_nick);
        tv_submit = findViewById(R.id.tv_submit);
        tv_balancename = findViewById(R.id.tv_balancename);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        otherokLL.setOnClickListener(this);
        otherLL.setOnClickListener(this);
        // Keeps okMode in step with the field, which decides what a click on otherokLL does.
        et_usernumber.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text means the confirm row will look that number up (okMode 1, label
                // Shop_txt_16), and an empty field means it reverts to the own account (okMode 0,
                // label Shop_txt_11). Programmatic setText calls fire this too, so the clears and
                // restores in onClick also reset okMode.
                if (et_usernumber.getText().toString().length()>0){
                    tv_other.setText(getResources().getString(R.string.Shop_txt_16));
                    okMode=1;
                } else {
                    tv_other.setText(getResources().getString(R.string.Shop_txt_11));
                    okMode=0;
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
            }
            break;
            case R.id.tv_submit: {
                submit();
            }
            break;
            // Switches to entering another account; clearing the field fires the text watcher, so
            // okMode drops to 0 until something is typed.
            case R.id.otherLL: {
                otherLL.setVisibility(View.GONE);
                otherokLL.setVisibility(View.VISIBLE);
                et_usernumber.setEnabled(true);
                et_usernumber.setText("");
                tv_nick.setText("");
            }
            break;
            // With okMode 0 (empty field) it goes back to the user's own number and locks the
            // field; restoring that number refires the watcher and sets okMode to 1 if the number
            // is non-empty. With okMode 1 it looks up the typed number's nickname.
            case R.id.otherokLL: {
                if (okMode==0){
                    otherLL.setVisibility(View.VISIBLE);
                    otherokLL.setVisibility(View.GONE);
                    et_usernumber.setEnabled(false);
                    et_usernumber.setText(App.getApp().getUserInfo().usernumber);
                    tv_nick.setText(App.getApp().getUserInfo().nickname);
                } else if (okMode==1){
                    queryUserInfo();
                }
            }
            break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The balance label comes from the app config rather than from a string resource.
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; after this the activity no longer receives
        // UserInfoData events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fills the views from mHorse and from the logged-in user's number and nickname, then builds
     * the duration text from aging and aging_unit.
     */
    private void showHorseInfo() {
        if (mHorse == null) {
            finish();
            return;
        }

        ImageLoader.loadResized(this, iv_car, 150, 150, ApiEndpoints.resolveImageUrl(mHorse.images));
        tv_name.setText(mHorse.name);
        tv_exp.setText(mHorse.need_exp);
        et_usernumber.setText(App.getApp().getUserInfo().usernumber);
        tv_nick.setText(App.getApp().getUserInfo().nickname);
        //时间转换
        String time = "";

        String aging = mHorse.aging;
        String aging_unit = mHorse.aging_unit;

        String dayStr = getResources().getString(R.string.Shop_txt_17);
        String monthStr = getResources().getString(R.string.Shop_txt_18);
        String yearStr = getResources().getString(R.string.Shop_txt_19);
        String everyMonth = getResources().getString(R.string.Shop_txt_20);
        // aging_unit is matched against the localized day, month and year strings, so it must be
        // non-null. An empty aging counts as 1: with the month unit and aging "3" the text is "3"
        // + everyMonth + monthStr, and with an empty aging it is "1" + everyMonth + monthStr. Any
        // other unit leaves the duration empty.
        if (aging_unit.equals(dayStr)) {
            time = TextUtils.isEmpty(aging) ? "1" + dayStr : aging + aging_unit;
        } else if (aging_unit.equals(monthStr)) {
            time = TextUtils.isEmpty(aging) ? "1" + everyMonth + monthStr : aging + everyMonth + aging_unit;
        } else if (aging_unit.equals(yearStr)) {
            time = TextUtils.isEmpty(aging) ? "1" + yearStr : aging + aging_unit;
        }
        tv_time.setText(time);
        tv_price.setText(mHorse.price);
    }

    /**
     * 0 when et_usernumber is empty and 1 when it holds text; only the text watcher sets it, and
     * only the otherokLL click reads it.
     */
    private int okMode=0;
    /**
     * Buys mHorse for whatever number the field holds, whether or not its nickname was looked up;
     * an empty field only shows Shop_txt_9 and sends no request.
     */
    private void submit() {
        String number = et_usernumber.getText().toString();
        if (TextUtils.isEmpty(number)) {
            showToastShort(getResources().getString(R.string.Shop_txt_9));
            return;
        }
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("bb_id", number);

        // The number goes in as the bb_id query parameter, while the horse id is part of the path.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL+"w11/horse/buy/"+mHorse.id+"?", actionParam, new HttpCallback() {

            @Override
            public void onFailure(Throwable error) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String response) {
                // Only api_code "200" counts as success and closes the screen. Any exception in
                // here, such as an unparsable body or a null api_code, shows the JSON parse toast
                // instead.
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(getResources().getString(R.string.Shop_tip_2));
                        finish();
                    } else {
                        // On a rejected purchase the toast text is whatever getApi_msg returns
                        // when given Shop_tip_1.
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Shop_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Payload-free event instance reused for every post; the looked-up nickname travels in
     * mUserName instead.
     */
    private UserInfoData userInfoData = new UserInfoData();
    /**
     * Nickname from the last lookup; every failure path resets it to "" so the shown nickname is
     * cleared.
     */
    private String mUserName;

    /**
     * Looks up the typed number with type=roomnumber. Network failure, error code, parse failure
     * and success each set mUserName and then post userInfoData, so tv_nick is refreshed after
     * every outcome.
     */
    private void queryUserInfo() {
        String number = et_usernumber.getText().toString();
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("type", "roomnumber");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL+"w11/users/detail/" + number + "?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                mUserName = "";
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onSuccess(String response) {

                try {
                    Gson gson = new Gson();
                    User user = gson.fromJson(response, User.class);
                    // A "200" reply with an empty nickname is handled like an error: the name is
                    // cleared and the Shop_tip_3 based message is shown.
                    if (user.getApi_code().equals("200")) {
                        mUserName = user.nickname;
                        if (TextUtils.isEmpty(mUserName)) {
                            mUserName = "";
                            showToastShort(user.getApi_msg(getResources().getString(R.string.Shop_tip_3)));
                        }
                    } else {
                        mUserName = "";
                        showToastShort(user.getApi_msg(getResources().getString(R.string.Shop_tip_3)));
                    }
                } catch (Exception e) {
                    mUserName = "";
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

                EventBus.getDefault().post(userInfoData);
            }
        });
    }

    /**
     * ThreadMode.MAIN makes EventBus call this on the main thread, so the view can be touched even
     * if the HTTP callback ran on another thread. Each post reaches every registered UserInfoData
     * subscriber, not only this one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData event) {
        tv_nick.setText(mUserName);
    }

}
