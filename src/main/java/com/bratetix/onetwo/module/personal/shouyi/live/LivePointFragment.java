/*
 * Shows the user's point balance on a sized card, works out its RMB and balance-currency
 * equivalents, and submits point withdrawals. On first visibility it requests the user info and
 * the withdraw limits. The limits response is re-posted on EventBus and reaches
 * onWidthDrawChanged, which stores the divisor and thresholds and calls showPoint; every UserInfo
 * event calls showPoint as well. showPoint keeps the withdraw field current, and the withdraw
 * button sends that amount. A successful withdrawal repeats both fetches, while server error codes
 * lead to logout, verification, binding screens or a tip dialog.
 */
package com.bratetix.onetwo.module.personal.shouyi.live;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.personal.record.BalanceRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.BitmapData;
import com.bratetix.onetwo.module.personal.shouyi.ExchangeActivity;
import com.bratetix.onetwo.module.personal.shouyi.TipData;
import com.bratetix.onetwo.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.onetwo.module.setting.bindwx.BindWxActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.NumberFormatter;
import com.bratetix.onetwo.pojo.shouyi.WithDrawInfoResponse;
import com.bratetix.onetwo.pojo.shouyi.WithDrawResponse;
import com.bratetix.onetwo.widget.pay.TipDialog;

import lib.okhttp.simple.HttpCallback;
import lib.util.DisplayUtils;
import lib.util.NumberUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class LivePointFragment extends BaseFragment {


    /**
     * Card container sized in afterOnCreate; iv_bg is then given exactly the same height and
     * width.
     */
    private LinearLayout parentLL;

    private ImageView iv_bg;//背景图
    private ImageView iv_pointrecord;//领取记录
    private TextView tv_point;//积分
    private TextView tv_hb;
    private TextView tv_rmb;//RMB
    private TextView tv_dhhb;
    private TextView tv_lqhb;
    private TextView tv_kdhhb;


    private long withdraw = 0;//提现RMB

    /**
     * Points-to-balance multiplier read in afterOnCreate; showPoint multiplies the point count by
     * it to fill tv_hb.
     */
    private float JF_XNB;
    /**
     * Divisor from the withdraw-info response: the number of points per unit shown in tv_rmb and
     * sent as the withdraw amount. It stays 0 until onWidthDrawChanged runs.
     */
    private int JF_TIXIAN;
    /**
     * Point thresholds from the same response; showPoint compares the raw point count against
     * them, not the converted amount.
     */
    private int XNB_TI_MIN;
    private int XNB_TI_MAX;
    private TextView tv_pointname;
    /**
     * One instance is reused for every error tip, so each new post overwrites the text of the
     * previous one.
     */
    private TipData tipData = new TipData();

    private BitmapData mBitmapData;

    /**
     * Android recreates fragments through the no-argument constructor, which is why ValidFragment
     * is suppressed; after such a recreation mBitmapData is null and the background only arrives
     * through a later BitmapData event.
     */
    public LivePointFragment(BitmapData b) {
        mBitmapData = b;
    }

    public LivePointFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_livepoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Example: a content height of 1800 px with 45 dp = 135 px gives (1800 - 135) * 0.9 = 1498
        // px high, then 1498 * 0.658 = 985 px wide after truncation.
        parentLL.getLayoutParams().height = (int) ((DisplayUtils.getContentHeight(getActivity()) - DisplayUtils.dpToPx(45.0f, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);
        //宽高比 690/1050

        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;

        JF_XNB = App.getApp().getAppConfig().duihuan_bili;//积分兑换比例
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Points are redrawn whenever a UserInfo event or the withdraw-info response arrives, so
        // these two requests may finish in either order.
        getSelfUserInfo();
        showProgress();
        refreshInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_hb = (TextView) findViewById(R.id.tv_hb);
        tv_rmb = (TextView) findViewById(R.id.tv_rmb);
        tv_kdhhb = (TextView) findViewById(R.id.tv_kdhhb);

        tv_dhhb = (TextView) findViewById(R.id.tv_dhhb);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        tv_kdhhb.setText(getResources().getString(R.string.ShouYi_txt_3) + App.getApp().getAppConfig().balance_name);
        tv_pointname.setText(getResources().getString(R.string.ShouYi_txt_4) + App.getApp().getAppConfig().point_name);

        // Applies the bitmap passed to the constructor, if any; onBitmapData ignores null.
        onBitmapData(mBitmapData);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_lqhb.setOnClickListener(this);
        tv_dhhb.setOnClickListener(this);
        iv_pointrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_lqhb:
                withdraw();
                break;
            case R.id.tv_dhhb:
                ExchangeActivity.startFrom(getActivity(), null);
                break;
            case R.id.iv_pointrecord:
                BalanceRecordActivity.startFrom(getActivity(), 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so the subscriber methods also receive events while
        // the fragment is not visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData bd) {
        // Skips a null event and any recycled bitmap, because a recycled bitmap cannot be drawn.
        if (bd != null) {
            Bitmap bitmap1 = bd.bitmap1;
            if (bitmap1 != null && !bitmap1.isRecycled()) {
                iv_bg.setImageBitmap(bitmap1);
            }
        }

    }


    private void refreshInfo() {
        // The GET has no parameters. The parsed response is re-posted instead of applied here, so
        // every registered WithDrawInfoResponse subscriber, this fragment included, updates on the
        // main thread.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/withdraw-time?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String object) {

                try {
                    WithDrawInfoResponse responseData = new Gson().fromJson(object, WithDrawInfoResponse.class);
                    if (responseData.getApi_code().equals("200")) {
                        EventBus.getDefault().post(responseData);//刷新UI
                    } else {
                        showToastShort(responseData.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Placed after the try/catch, so the spinner started in
                // afterOnCreateAndFirstVisible is dismissed on success, on non-200 codes and on
                // parse errors alike; onFailure dismisses it itself.
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        showPoint();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(WithDrawInfoResponse r) {
        this.JF_TIXIAN = r.JF_TIXIAN;
        this.XNB_TI_MAX = r.XNB_TI_MAX;
        this.XNB_TI_MIN = r.XNB_TI_MIN;
        showPoint();
    }

    private void showPoint() {
        try {
            UserInfo me = App.getApp().getUserInfo();
            String point = me.point;
            tv_point.setText(point);
            // If point is not numeric this throws, and the empty catch leaves tv_rmb, tv_hb and
            // withdraw unchanged while tv_point already shows the new text.
            long curpoint = Long.parseLong(point);

            // Integer division: 2500 points with JF_TIXIAN 100 shows 25, and 2550 also shows 25.
            // While JF_TIXIAN is still 0 the division throws, and the catch ends the method here.
            tv_rmb.setText(NumberUtil.format((curpoint / JF_TIXIAN), "0"));
            tv_hb.setText(NumberFormatter.formatNumber(NumberUtil.format((curpoint * JF_XNB), "0")));
            // Example with XNB_TI_MIN 1000, XNB_TI_MAX 10000 and JF_TIXIAN 100: 25000 points gives
            // 100, 500 gives 0, and 2500 gives 25.
            if (curpoint > XNB_TI_MAX) {
                withdraw = (XNB_TI_MAX / JF_TIXIAN);
            } else if (curpoint < XNB_TI_MIN) {
                withdraw = 0;
            } else {
                withdraw = (curpoint / JF_TIXIAN);
            }
        } catch (Exception e) {

        }

    }

    private void withdraw() {
        HttpClient.ActionParam p = new HttpClient.ActionParam();
        // Sends whatever showPoint last stored, which is 0 when the points are below XNB_TI_MIN or
        // no limits have arrived yet.
        p.put("amount", String.valueOf(withdraw));
        p.put("type", "point");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/withdraw?", p, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String object) {

                try {
                    WithDrawResponse responseData = new Gson().fromJson(object, WithDrawResponse.class);
                    if (responseData.getApi_code().equals("200")) {
                        showToastShort(responseData.getApi_msg(""));
                        // Both fetches are repeated so that the points, the converted amounts and
                        // withdraw are recomputed after the withdrawal.
                        getSelfUserInfo();
                        refreshInfo();
                    } else {
                        switch (responseData.getApi_code()) {
                            case "598":
                                showToastShort(responseData.getApi_msg(getResources().getString(R.string.Common_tip_1)));
                                // Code 598 clears the account state, exits the application and
                                // then opens the login screen.
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103"://未认证
                                // An unverified user gets a waiting message if verification is
                                // already in progress; otherwise the user is sent to
                                // IdentityActivity.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseData.getApi_msg(getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseData.getApi_msg(getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            case "104"://未绑定微信
                                showToastShort(responseData.getApi_msg(getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105"://未绑定手机
                                showToastShort(responseData.getApi_msg(getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // Any other code is shown in the tip dialog through an EventBus
                                // post rather than as a toast.
                                tipData.tip = responseData.getApi_msg(getResources().getString(R.string.ShouYi_tip_1));
                                EventBus.getDefault().post(tipData);//刷新UI
                                break;
                        }

                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData d) {
        // All four pages hear TipData: each shows only the tip it posted itself.
        if (d == tipData) {
            showTip(d.tip);
        }
    }


    private TipDialog mTipDialog;

    private void showTip(String tip) {
        // The dialog is built once with a fixed title and button text; later tips only replace its
        // content before it is shown again.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirmText(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setContent(tip);
        mTipDialog.show();
    }
}
