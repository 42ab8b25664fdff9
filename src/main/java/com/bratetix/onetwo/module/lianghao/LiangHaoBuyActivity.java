/*
 * Lets the user buy the number item passed in the intent, either for their own account or for
 * another user's number. showHorseInfo fills in the number, the price and the formatted duration,
 * and the number field starts with the current user's number and nickname. The okMode flag, kept
 * in step with the field by a TextWatcher, decides whether the confirm row restores the user's own
 * number or looks up the typed one. Lookups post an event over EventBus so the nickname is written
 * on the main thread, and submit sends the purchase request and closes the screen on success.
 */
package com.bratetix.onetwo.module.lianghao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.bratetix.onetwo.pojo.shop.LianghaoItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lib.okhttp.simple.HttpCallback;

public class LiangHaoBuyActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_other, tv_time, tv_price, tv_haoma;
    private EditText et_usernumber;
    private TextView tv_nick;
    private TextView tv_submit;
    /**
     * Set only by the TextWatcher: any non-empty text gives 1 and empty text gives 0, so code that
     * calls setText on the field also changes the mode.
     */
    private int okMode = 0; //0：确认时恢复为自己，1：查询输入的号码
    private LinearLayout otherLL, otherokLL;
    private TextView tv_balancename;
    /**
     * Null when the intent lacks the "lianghao" extra, in which case showHorseInfo closes the
     * screen.
     */
    private LianghaoItem mLiangHao;

    /**
     * Reuses a caller's intent by retargeting its class, so its extras survive; a null intent
     * yields one with no extras, and the screen then finishes at once.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, LiangHaoBuyActivity.class);
        } else {
            intent.setClass(context, LiangHaoBuyActivity.class);
        }
        context.startActivity(intent);
    }

    public static void startFrom(Context context, LianghaoItem lianghaoItem) {
        Intent intent = new Intent(context, LiangHaoBuyActivity.class);
        intent.putExtra("lianghao", lianghaoItem);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lianghaobuy);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Uses the same key as startFrom(Context, LianghaoItem); the cast expects the extra to
        // have been stored as a Serializable LianghaoItem.
        mLiangHao = (LianghaoItem) intent.getSerializableExtra("lianghao");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the subscriber stays
        // live for the whole lifetime of the screen.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showHorseInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        otherLL = (LinearLayout) findViewById(R.id.otherLL);
        otherokLL = (LinearLayout) findViewById(R.id.otherokLL);
        tv_other = (TextView) findViewById(R.id.tv_other);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_haoma = (TextView) findViewById(R.id.tv_haoma);
        et_usernumber = (EditText) findViewById(R.id.et_usernumber);
        tv_nick = (TextView) findViewById(R.id.tv_nick);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_balancename = (TextView) findViewById(R.id.tv_balancename);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        otherokLL.setOnClickListener(this);
        otherLL.setOnClickListener(this);

        et_usernumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "8" switches the label to Shop_txt_16 and okMode to 1; deleting
                // it back to empty restores Shop_txt_11 and mode 0.
                if (et_usernumber.getText().toString().length() > 0) {//文本框有值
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
                otherLL.setVisibility(View.GONE);
                otherokLL.setVisibility(View.VISIBLE);
                et_usernumber.setEnabled(true);
                // Clearing the field runs the watcher, which resets okMode to 0 until the user
                // types again.
                et_usernumber.setText("");
                tv_nick.setText("");
                break;
            case R.id.otherokLL:
                // In mode 0, filling the field with the user's own number runs the watcher again,
                // which leaves okMode at 1 whenever that number is non-empty.
                if (okMode == 0) {
                    otherLL.setVisibility(View.VISIBLE);
                    otherokLL.setVisibility(View.GONE);
                    et_usernumber.setEnabled(false);
                    et_usernumber.setText(App.getApp().getUserInfo().usernumber);
                    tv_nick.setText(App.getApp().getUserInfo().nickname);
                } else if (okMode == 1) {
                    // Mode 1 does not switch rows back; the nickname arrives later through
                    // onUserInfoChange.
                    queryUserInfo();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Finishes the screen when no item was passed. If aging_unit matches none of the three unit
     * strings, time stays empty. Example: aging "3" with the Shop_txt_18 unit gives "3" +
     * Shop_txt_20 + unit, while an empty aging uses "1" as the count.
     */
    private void showHorseInfo() {
        if (mLiangHao == null) {
            finish();
            return;
        }
        tv_haoma.setText(mLiangHao.haoma);
        et_usernumber.setText(App.getApp().getUserInfo().usernumber);
        tv_nick.setText(App.getApp().getUserInfo().nickname);

        String time = "";
        String aging = mLiangHao.aging;
        String aging_unit = mLiangHao.aging_unit;
        String mRiStr = getResources().getString(R.string.Shop_txt_17);
        String mYueStr = getResources().getString(R.string.Shop_txt_18);
        String mNianStr = getResources().getString(R.string.Shop_txt_19);
        String mDangStr = getResources().getString(R.string.Shop_txt_20);
        if (aging_unit.equals(mRiStr)) {
            if (TextUtils.isEmpty(aging)) {
                time = "1" + mRiStr;
            } else {
                time = aging + aging_unit;
            }
        } else if (aging_unit.equals(mYueStr)) {
            if (TextUtils.isEmpty(aging)) {
                time = "1" + mDangStr + mYueStr;
            } else {
                time = aging + mDangStr + aging_unit;
            }
        } else if (aging_unit.equals(mNianStr)) {
            if (TextUtils.isEmpty(aging)) {
                time = "1" + mNianStr;
            } else {
                time = aging + aging_unit;
            }
        }
        tv_time.setText(time);

        // The price text is shown as given; nothing here formats or checks it.
        tv_price.setText(mLiangHao.price);
    }

    private void submit() {
        String uNo = et_usernumber.getText().toString();
        // An empty field only shows a toast and sends nothing; otherwise the recipient is whatever
        // the field holds at that moment, sent as bb_id.
        if (TextUtils.isEmpty(uNo)) {
            showToastShort(getResources().getString(R.string.Shop_txt_9));
        } else {
            HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
            actionParam.put("bb_id", uNo);
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/haoma/buy/" + mLiangHao.haoma + "?", actionParam, new HttpCallback() {

                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String data) {
                    try {
                        ResponseResult result = new Gson().fromJson(data, ResponseResult.class);
                        // Only api_code "200" counts as success and closes the screen. Other codes
                        // show the text getApi_msg returns for Shop_tip_1, and a parse error or a
                        // null result lands in the catch.
                        if (result.getApi_code().equals("200")) {
                            showToastShort(getResources().getString(R.string.Shop_tip_2));
                            finish();
                        } else {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.Shop_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Holds the latest lookup result that onUserInfoChange writes to tv_nick.
     */
    private String mUserName;
    /**
     * Posted only to trigger onUserInfoChange; this screen never reads its contents.
     */
    private UserInfoData userInfoData = new UserInfoData();

    private void queryUserInfo() {// 通过号码查询用户昵称
        String uNo = et_usernumber.getText().toString();
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("type", "roomnumber");
        // The typed number is URL-encoded into the path, with type=roomnumber sent as a query
        // parameter.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/detail/" + Uri.encode(uNo) + "?", actionParam, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // Every outcome sets mUserName, to the nickname or to empty, before posting, so a
                // failed lookup clears the nickname shown.
                mUserName = "";
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    User user = new Gson().fromJson(data, User.class);
                    if (user.getApi_code().equals("200")) {
                        mUserName = user.nickname;
                        // A 200 reply with no nickname is treated like a failed lookup and shows
                        // the server message instead.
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
     * Runs on the main thread and shows mUserName; any UserInfoData posted elsewhere in the app
     * also reaches it while this screen is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData userInfoData) {
        tv_nick.setText(mUserName);
    }
}
