/*
 * Shows one VIP plan passed in the intent and buys it for the signed-in user or for another user
 * number. showHorseInfo fills in the plan name, duration, price and the current user's number and
 * nickname. submit buys the plan for whatever number the edit field holds. A text watcher keeps
 * okMode and the toggle label in step with the field. Tapping the toggle either restores the own
 * account or looks the number up, and the lookup's nickname comes back through mUserName and an
 * EventBus post that onUserInfoChange handles on the main thread.
 */
package com.bratetix.onetwo.module.vip;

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
import com.bratetix.onetwo.module.zuojia.UserInfoData;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.shop.Vip;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipBuyActivity extends BaseActivity {
    /**
     * Plan being bought; when it is null, showHorseInfo closes the screen, and submit reads its id
     * for the purchase path.
     */
    private Vip mVIP;

    private ImageView iv_back;
    private TextView tv_haoma;
    private TextView tv_time;
    private TextView tv_price;

    /**
     * Toggle label, switched by the watcher between Shop_txt_16 (a number is entered) and
     * Shop_txt_11 (field empty).
     */
    private TextView tv_other;
    /**
     * otherLL and otherokLL are swapped by onClick so that only one is visible after either is
     * tapped.
     */
    private LinearLayout otherLL;
    private LinearLayout otherokLL;
    private EditText et_usernumber;
    private TextView tv_nick;
    private TextView tv_submit;
    private TextView tv_balancename;

    // 0: revert to own account, 1: look up the entered user number
    private int okMode = 0;

    /**
     * Reuses a caller's intent so its extras carry over, changing only its target class; a null
     * intent starts the screen without a "vip" extra, so mVIP stays null and showHorseInfo
     * finishes it.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, VipBuyActivity.class);
        } else {
            intent.setClass(context, VipBuyActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Packs the plan under "vip", the key onGetIntent reads back.
     */
    public static void startFrom(Context context, Vip vip) {
        Intent intent = new Intent(context, VipBuyActivity.class);
        intent.putExtra("vip", vip);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_vipbuy);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mVIP = (Vip) intent.getSerializableExtra("vip");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy, so onUserInfoChange receives events only while
        // the activity is alive.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Needs the views found in onFindView, since showHorseInfo writes to them.
        showHorseInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        otherLL = findViewById(R.id.otherLL);
        otherokLL = findViewById(R.id.otherokLL);
        tv_other = findViewById(R.id.tv_other);
        tv_time = findViewById(R.id.tv_time);
        tv_price = findViewById(R.id.tv_price);
        tv_haoma = findViewById(R.id.tv_haoma);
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
        // Only afterTextChanged acts; it runs for the user's typing and also for every setText
        // call made in onClick.
        et_usernumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text selects lookup mode, including the own number written in
                // programmatically.
                if (et_usernumber.getText().toString().length() > 0) {
                    tv_other.setText(getResources().getString(R.string.Shop_txt_16));
                    okMode = 1;
                } else {
                    tv_other.setText(getResources().getString(R.string.Shop_txt_11));
                    okMode = 0;
                }
            }
        });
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
            case R.id.otherLL:
                // Switches to entering another number: clearing the field fires the watcher, which
                // resets okMode to 0 and the label to Shop_txt_11, and the shown nickname is
                // cleared too.
                otherLL.setVisibility(View.GONE);
                otherokLL.setVisibility(View.VISIBLE);
                et_usernumber.setEnabled(true);
                et_usernumber.setText("");
                tv_nick.setText("");
                break;
            case R.id.otherokLL:
                // okMode 0 means the field is empty, so the own number and nickname are restored
                // and the field is locked; writing a non-empty own number fires the watcher again,
                // which sets okMode back to 1.
                if (okMode == 0) {
                    otherLL.setVisibility(View.VISIBLE);
                    otherokLL.setVisibility(View.GONE);
                    et_usernumber.setEnabled(false);
                    et_usernumber.setText(App.getApp().getUserInfo().usernumber);
                    tv_nick.setText(App.getApp().getUserInfo().nickname);
                } else if (okMode == 1) {
                    // Asynchronous: the nickname reaches tv_nick later through onUserInfoChange,
                    // not here.
                    queryUserInfo();
                }
                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Currency label for the price, taken from the app config.
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showHorseInfo() {
        // Without a plan there is nothing to show or buy, so the screen closes.
        if (mVIP == null) {
            finish();
        } else {
            tv_haoma.setText(mVIP.name);
            // The purchase target defaults to the signed-in user's number, so submit works without
            // any toggle.
            et_usernumber.setText(App.getApp().getUserInfo().usernumber);
            tv_nick.setText(App.getApp().getUserInfo().nickname);
            String timeString = "";

            String aging = mVIP.aging;
            String danwei = mVIP.aging_unit;

            String dayUnit = getResources().getString(R.string.Shop_txt_17);
            String monthUnit = getResources().getString(R.string.Shop_txt_18);
            String yearUnit = getResources().getString(R.string.Shop_txt_19);
            String countWord = getResources().getString(R.string.Shop_txt_20);

            // A blank aging counts as "1". Only the unit matching monthUnit gets countWord between
            // number and unit: aging "3" gives "3" + countWord + monthUnit. A unit matching none of
            // the three leaves the time label empty.
            if (danwei.equals(dayUnit)) {
                if (TextUtils.isEmpty(aging)) {
                    aging = "1";
                    timeString = aging + dayUnit;
                } else {
                    timeString = aging + danwei;
                }
            } else if (danwei.equals(monthUnit)) {
                if (TextUtils.isEmpty(aging)) {
                    aging = "1";
                    timeString = aging + countWord + monthUnit;
                } else {
                    timeString = aging + countWord + danwei;
                }
            } else if (danwei.equals(yearUnit)) {
                if (TextUtils.isEmpty(aging)) {
                    aging = "1";
                    timeString = aging + yearUnit;
                } else {
                    timeString = aging + danwei;
                }
            }

            tv_time.setText(timeString);
            // The price string is shown exactly as the plan holds it, with no formatting.
            tv_price.setText(mVIP.price);
        }
    }

    /**
     * Buys mVIP for the number currently in the edit field, sent as bb_id; an empty field stops
     * with the Shop_txt_9 toast before any request.
     */
    private void submit() {
        String usernumber = et_usernumber.getText().toString();
        if (TextUtils.isEmpty(usernumber)) {
            showToastShort(getResources().getString(R.string.Shop_txt_9));
            return;
        }
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("bb_id", usernumber);
        String vipid = mVIP.id;
        // The plan id goes into the path, e.g. id "7" gives API_BASE_URL + "w11/vip/buy/7?" with
        // bb_id added as a parameter.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/vip/buy/" + vipid + "?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    ResponseResult result = new Gson().fromJson(responseString, ResponseResult.class);
                    // Only api_code "200" counts as success and closes the screen; any other code
                    // shows the message from getApi_msg, called with Shop_tip_1.
                    if (result.getApi_code().equals("200")) {
                        showToastShort(getResources().getString(R.string.Shop_tip_2));
                        finish();
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Shop_tip_1)));
                    }

                } catch (Exception e) {
                    // Any exception while parsing or reading the result lands here, including a
                    // null result, which Gson returns for an empty body.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Looks up the nickname for the entered number and hands it to onUserInfoChange through
     * mUserName and an EventBus post.
     */
    private void queryUserInfo() {
        String number = et_usernumber.getText().toString();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("type", "roomnumber");
        // The entered number is placed in the path and sent along with type=roomnumber as a query
        // parameter.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/detail/" + number + "?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // A failed request blanks the name, so the later post clears tv_nick instead of
                // leaving an old nickname.
                mUserName = "";
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    User user = new Gson().fromJson(responseString, User.class);
                    // A name is kept only when api_code is "200" and the nickname is non-empty;
                    // every other outcome blanks it and shows a toast.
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
                // Reached on every success path, parse errors included, so tv_nick is updated
                // after each lookup.
                EventBus.getDefault().post(userInfoData);
            }
        });
    }

    /**
     * Handoff between the lookup callbacks and onUserInfoChange; it is written before each post
     * that triggers the subscriber.
     */
    private String mUserName;

    /**
     * One empty event object reused for every post; it carries no data, because the subscriber
     * reads mUserName instead.
     */
    private UserInfoData userInfoData = new UserInfoData();

    /**
     * Runs on the main thread and ignores its argument; any UserInfoData posted elsewhere while
     * this activity is registered also ends up writing mUserName here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData userInfoData) {
        tv_nick.setText(mUserName);
    }

}
