/*
 * Shows the live point balance, two values derived from it, and a button that withdraws a computed
 * amount. The points come from the user info held by App and the exchange ratio JF_XNB from the
 * app config. The withdraw ratio and limits come from the w11/withdraw-time reply, which
 * refreshInfo posts on the default EventBus for onWidthDrawChanged to store. showPoint runs on
 * each UserInfo or WithDrawInfoResponse event and recomputes the labels and the withdraw field
 * that the next withdraw() sends. A successful withdrawal reloads both sources so the amount is
 * computed again, while error codes lead to the login, identity or binding screens, or to a
 * TipDialog.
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
import com.bratetix.onetwo.module.personal.record.BalanceRecord1Activity;
import com.bratetix.onetwo.module.personal.shouyi.BitmapData;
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

/**
 * A constructor takes the background data directly, which the ValidFragment lint check reports.
 */
@SuppressLint("ValidFragment")
public class LivePoint1Fragment extends BaseFragment {

    private ImageView iv_bg;
    private LinearLayout parentLL;

    private ImageView iv_pointrecord;

    private TextView tv_point;
    private TextView tv_hb;
    private TextView tv_rmb;
    private TextView tv_kdhhb;
    private TextView tv_pointname;
    private TextView tv_lqhb;
    private BitmapData mBitmapData;
    /**
     * Multiplier from points to the value shown in tv_hb, read from the app config in
     * afterOnCreate.
     */
    private float JF_XNB; // 积分兑换的比例
    /**
     * Points per unit for tv_rmb and for the withdraw amount; it stays 0 until the first
     * withdraw-time reply arrives.
     */
    private int JF_TIXIAN; // 积分换算可提现rmb的比例
    /**
     * Both thresholds are compared against the raw point balance in showPoint, and both stay 0
     * until the first withdraw-time reply.
     */
    private int XNB_TI_MAX; // 能提现的最大数额
    private int XNB_TI_MIN; // 能提现的最小数额

    /**
     * The amount that withdraw() sends. It stays 0 until showPoint finishes a calculation, and it
     * is set to 0 when the balance is below XNB_TI_MIN.
     */
    private long withdraw = 0; // 本次能提现的数额

    /**
     * Keeps the background so onInitViews can apply it once the views have been found.
     */
    public LivePoint1Fragment(BitmapData mBitmapData) {
        this.mBitmapData = mBitmapData;
    }

    /**
     * Here mBitmapData stays null, and the background waits for a BitmapData event.
     */
    public LivePoint1Fragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_livepoint1);
    }

    /**
     * Same sizing as the game page: height is (content height - 45dp) * 0.9, width is 0.658 of
     * that height, and iv_bg copies both.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // 先设置父布局的大小，然后在计算子布局的大小
        parentLL.getLayoutParams().height = (int) ((DisplayUtils.getContentHeight(getActivity()) - DisplayUtils.dpToPx(45.0f, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);

        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
        // The ratio is read only here, so a later config change is not used until afterOnCreate
        // runs again.
        JF_XNB = App.getApp().getAppConfig().duihuan_bili;
    }

    /**
     * On first visibility both sources are requested: the user info for the points and the
     * withdraw-time limits. The progress closes in refreshInfo's callbacks.
     */
    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        getSelfUserInfo();
        showProgress();
        refreshInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);

        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord); // 记录图标

        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_hb = (TextView) findViewById(R.id.tv_hb);
        tv_rmb = (TextView) findViewById(R.id.tv_rmb);
        tv_kdhhb = (TextView) findViewById(R.id.tv_kdhhb);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb); // 领取
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Both labels append names from the app config to fixed strings.
        tv_kdhhb.setText(getResources().getString(R.string.ShouYi_txt_3) + App.getApp().getAppConfig().balance_name);
        tv_pointname.setText(getResources().getString(R.string.ShouYi_txt_4) + App.getApp().getAppConfig().point_name);
        onBitmapData(mBitmapData);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_lqhb.setOnClickListener(this);
        iv_pointrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_pointrecord: // 查看明细
                BalanceRecord1Activity.startFrom(getActivity(), 2);
                break;
            case R.id.tv_lqhb:
                withdraw();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets this page hear UserInfo, WithDrawInfoResponse, BitmapData and TipData
        // posts until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData data) {
        if (data != null) {
            Bitmap bmp = data.bitmap1;
            if (bmp != null && !bmp.isRecycled()) {
                iv_bg.setImageBitmap(bmp);
            }
        }
    }

    private void refreshInfo() {
        // A code 200 reply is posted on the bus rather than applied directly, so
        // onWidthDrawChanged does the update on the main thread.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/withdraw-time?", null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    WithDrawInfoResponse pointDetail = new Gson().fromJson(result, WithDrawInfoResponse.class);
                    if (pointDetail.getApi_code().equals("200")) {
                        EventBus.getDefault().post(pointDetail);
                    } else {
                        showToastShort(pointDetail.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Sits after the try and catch, so the progress closes on every reply.
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo userInfo) {
        showPoint();
    }

    /**
     * The limits are copied before showPoint, so the new ratio is used at once. Any poster of
     * WithDrawInfoResponse on the default bus changes them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthDrawChanged(WithDrawInfoResponse response) {
        JF_TIXIAN = response.JF_TIXIAN;
        XNB_TI_MAX = response.XNB_TI_MAX;
        XNB_TI_MIN = response.XNB_TI_MIN;
        showPoint();
    }

    private void showPoint() {
        try {
            // A throw anywhere in this block, such as a point that Long.parseLong rejects, leaves
            // the other labels and withdraw as they were, though tv_point may already show the new
            // text.
            String point = App.getApp().getUserInfo().point;
            tv_point.setText(point);
            long xnb = Long.parseLong(point);
            // Long division drops the remainder, so 1550 points with JF_TIXIAN 100 gives 15. While
            // JF_TIXIAN is still 0, this throws ArithmeticException and the catch stops the
            // update.
            tv_rmb.setText(NumberUtil.format(xnb / JF_TIXIAN, "0"));
            // A long times a float gives a float, so 1550 points with JF_XNB 0.5 gives 775.0
            // before formatting.
            tv_hb.setText(NumberFormatter.formatNumber(NumberUtil.format(xnb * JF_XNB, "0")));

            // The bounds are compared in points and the result is then converted. With XNB_TI_MAX
            // 1000, XNB_TI_MIN 100 and JF_TIXIAN 100, 1550 points gives 10, 500 gives 5 and 50
            // gives 0. A balance equal to either bound takes the last branch.
            if (xnb > XNB_TI_MAX) {
                // 人家的积分比较多，单次提现比较多，用到最大限额
                withdraw = XNB_TI_MAX / JF_TIXIAN;
            } else if (xnb < XNB_TI_MIN) {
                // 抱歉，你的积分不够
                withdraw = 0;
            } else {
                //人家单次提现积分比较少，把单笔兑换完成
                withdraw = xnb / JF_TIXIAN;
            }
        } catch (Exception e) {

        }
    }


    /***********
     * 兑换，提现，提示 相关↓
     *****************/
    private TipData tipData = new TipData();

    /**
     * Sends the withdraw value from the last showPoint as amount, with type=point.
     */
    private void withdraw() {
        HttpClient.ActionParam aparam = new HttpClient.ActionParam();
        aparam.put("amount", String.valueOf(withdraw));
        aparam.put("type", "point");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/withdraw?", aparam, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    WithDrawResponse responseResult = new Gson().fromJson(result, WithDrawResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(""));
                        // Both reloads are needed: the user info brings the new balance and the
                        // withdraw-time reply brings the limits, and each one triggers showPoint
                        // to recompute withdraw.
                        getSelfUserInfo();
                        refreshInfo();
                    } else {
                        switch (responseResult.getApi_code()) {
                            // Code 598 goes through App's cancelAccount and exitApplication, and
                            // then starts LoginActivity.
                            case "598":
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103":
                                // Code 103 opens IdentityActivity only when the user is not
                                // already verifying.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            case "104":
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105":
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // The same tipData object is reused for every such error and
                                // posted on the default bus, where onShowTip opens the dialog.
                                tipData.tip = responseResult.getApi_msg(getResources().getString(R.string.ShouYi_tip_1));
                                EventBus.getDefault().post(tipData);
                        }
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /******************* 通用提示 ********************/
    private TipDialog mTipDialog;

    /**
     * Any TipData on the default bus opens this page's dialog, whichever page posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData data) {
        showTip(data.tip);
    }

    /**
     * Built once with a fixed title and confirm text; each later call only replaces the content
     * before showing the dialog.
     */
    private void showTip(String tip) {
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirmText(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setContent(tip);
        mTipDialog.show();
    }
}
