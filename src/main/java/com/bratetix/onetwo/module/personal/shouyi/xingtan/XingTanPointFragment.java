/*
 * Shows one point balance fetched from the server, with buttons to exchange it, withdraw it, or
 * open its record screen. After the first time the fragment becomes visible, refreshInfo fetches
 * the details, keeps them in pointDetail and posts them on EventBus; onPointDetailChanged then
 * fills the text views from that field on the main thread. A successful exchange or withdraw
 * fetches the balance again. Withdraw error codes open login, binding or identity screens, and
 * other errors come back as a dialog through the bus. The fragment listens on the bus from
 * onCreate until onDestroy.
 */
package com.bratetix.onetwo.module.personal.shouyi.xingtan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.personal.shouyi.BitmapData;
import com.bratetix.onetwo.module.personal.shouyi.TipData;
import com.bratetix.onetwo.module.personal.shouyi.record.xingtan.XingTanShouyiRecordActivity;
import com.bratetix.onetwo.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.onetwo.module.setting.bindwx.BindWxActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.shouyi.PointDetailResponse;
import com.bratetix.onetwo.pojo.shouyi.WithDrawResponse;
import com.bratetix.onetwo.widget.pay.TipDialog;

import lib.okhttp.simple.HttpCallback;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also has a constructor that takes the background data, so the lint check for non-default
 * constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class XingTanPointFragment extends BaseFragment {

    /**
     * Card container; afterOnCreate sets its size from the screen height.
     */
    private LinearLayout parentLL;

    private ImageView iv_bg;

    private ImageView iv_pointrecord;
    private TextView tv_point;
    private TextView tv_rmb;
    private TextView tv_dhhb;
    private TextView tv_lqhb;
    /**
     * Last parsed details. It stays null until a fetch parses, and showPoint reads it.
     */
    private PointDetailResponse pointDetail;
    /**
     * Created once per fragment and reused for every post, so onShowTip can tell this fragment's
     * tip apart by object identity.
     */
    private TipData tipData = new TipData();
    /**
     * Created on first use in showTip and reused after that.
     */
    private TipDialog mTipDialog;
    /**
     * Set only by the one-argument constructor. With the empty constructor it stays null, and the
     * background can only arrive through the bus.
     */
    private BitmapData mBitmapData;

    public XingTanPointFragment(BitmapData data) {
        mBitmapData = data;
    }

    public XingTanPointFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_xingtanpoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // size the card to 90% of the available height and keep the background's aspect ratio
        float height = DisplayUtils.getContentHeight(getActivity()) - DisplayUtils.dpToPx(45.0f, getActivity());
        // Example: content height 1000 px and 45 dp = 135 px (density 3) give 865 px, then (int)
        // (865 × 0.9) = 778.
        parentLL.getLayoutParams().height = (int) (height * 0.9f);
        // Continuing the example: (int) (778 × 0.658) = 511 px wide.
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Both callbacks of refreshInfo dismiss this progress.
        showProgress();
        refreshInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_rmb = (TextView) findViewById(R.id.tv_rmb);
        tv_dhhb = (TextView) findViewById(R.id.tv_dhhb);
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The button label is a fixed string followed by the balance name from the app config.
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        // Applies the bitmap given to the constructor; onBitmapData ignores null.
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
            case R.id.iv_pointrecord:
                XingTanShouyiRecordActivity.startFrom(getActivity(), null);
                break;
            case R.id.tv_dhhb:
                exchange();
                break;
            case R.id.tv_lqhb:
                withdraw();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here pairs with unregistering in onDestroy, so the fragment receives bus
        // events for its whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called directly from onInitViews and also by the bus. It uses only bitmap2 and skips a
     * recycled bitmap, because drawing a recycled bitmap throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData data) {
        if (data != null) {
            Bitmap bitmap2 = data.bitmap2;
            if (bitmap2 != null && !bitmap2.isRecycled()) {
                this.iv_bg.setImageBitmap(bitmap2);
            }
        }

    }


    private void refreshInfo() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/game/shouyi?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));

            }

            @Override
            public void onSuccess(String msg) {
                try {
                    Gson gson = new Gson();
                    // The field is replaced before the code is checked, so a non-200 response
                    // still overwrites it. Null or unparsable JSON throws here or on the next line
                    // and ends in the parse-error toast.
                    pointDetail = gson.fromJson(msg, PointDetailResponse.class);
                    if (pointDetail.getApi_code().equals("200")) {
                        // The response goes to every registered PointDetailResponse subscriber,
                        // this fragment's onPointDetailChanged among them.
                        EventBus.getDefault().post(pointDetail);
                    } else {
                        showToastShort(pointDetail.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // This sits outside the try, so the progress also clears after a parse failure.
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPointDetailChanged(PointDetailResponse pointDetailResponse) {
        showPoint();
    }


    private void showPoint() {
        try {
            // If pointDetail is null, the exception is caught below and both texts keep their old
            // values.
            String point = pointDetail.xingtan_tixian;
            // A null or empty value is shown as "0".
            if (TextUtils.isEmpty(point)) {
                point = "0";
            }
            this.tv_point.setText(point);
            this.tv_rmb.setText(point);
        } catch (Exception e) {

        }

    }


    private void exchange() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Tells the server which balance to exchange from; withdraw sends the same value.
        param.put("moneyfrom", "xingtan_tixian");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/exchange?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // No progress was shown for exchange, so nothing is dismissed here.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String msg) {

                try {
                    Gson gson = new Gson();
                    ResponseResult zhuanzengResponse = gson.fromJson(msg, ResponseResult.class);
                    if (zhuanzengResponse.getApi_code().equals("200")) {
                        showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.ShouYi_tip_2)));
                        // Fetches again so the new balance reaches the views through the bus.
                        refreshInfo();
                    } else {
                        showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void withdraw() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("moneyfrom", "xingtan_tixian");
        param.put("tixian_type", "2");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/withdraw?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String msg) {

                try {
                    Gson gson = new Gson();
                    WithDrawResponse zhuanzengResponse = gson.fromJson(msg, WithDrawResponse.class);
                    if (zhuanzengResponse.getApi_code().equals("200")) {
                        // An empty fallback means the toast shows the server's message, or an
                        // empty string if there is none.
                        showToastShort(zhuanzengResponse.getApi_msg(""));
                        refreshInfo();
                    } else {
                        // Codes with a known cause send the user to the screen that resolves it.
                        // Any other code falls to the tip dialog.
                        switch (zhuanzengResponse.getApi_code()) {
                            case "598":
                                showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.Common_tip_1)));
                                // Clears the account and exits the app, then opens login.
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "104":
                                showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105":
                                showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            case "103":

                                // While verification is pending, only a toast is shown. Otherwise
                                // the identity screen opens.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(zhuanzengResponse.getApi_msg(getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            default:
                                // Puts the message in this fragment's own tipData, so the identity
                                // check in onShowTip picks only it out.
                                tipData.tip = zhuanzengResponse.getApi_msg(getResources().getString(R.string.ShouYi_tip_1));
                                EventBus.getDefault().post(tipData);
                        }

                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData data) {
        // All four pages hear TipData: each shows only the tip it posted itself.
        if (data == tipData) {
            showTip(data.tip);
        }
    }

    private void showTip(String tip) {
        // Title and confirm text are set once, and the content changes on each call.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirmText(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setContent(tip);
        mTipDialog.show();
    }
}
