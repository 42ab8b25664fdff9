/*
 * Shows the user's balance from one server call on a card sized to the screen, with buttons for
 * exchange, withdrawal and the record screen. When the fragment first becomes visible it starts
 * refreshInfo. The parsed reply is stored in pointDetail and posted on EventBus, and the
 * main-thread subscriber fills two text views from that stored field. Exchange and withdrawal each
 * post one request and call refreshInfo again after a "200" reply. A withdrawal error either shows
 * a toast and opens a settings screen, or posts this fragment's own TipData to show a dialog. The
 * background bitmap comes from the constructor and from later BitmapData events.
 */
package com.bratetix.onetwo.module.personal.shouyi.tuiguang;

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
import com.bratetix.onetwo.module.personal.shouyi.record.tuiguang.TuiGuangShouyiRecordActivity;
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
 * Also has a constructor that takes the bitmap, so the lint check for non-default constructors
 * is suppressed.
 */
@SuppressLint("ValidFragment")
public class TuiGuangPointFragment extends BaseFragment {

    private LinearLayout parentLL;
    private TextView tv_point, tv_rmb, tv_dhhb, tv_lqhb;
    private ImageView iv_bg, iv_pointrecord;
    /**
     * Last parsed balance reply. showPoint reads this field, not the event object it is handed.
     */
    private PointDetailResponse pointDetail;
    private TipDialog mTipDialog;
    /**
     * One instance per fragment. onShowTip compares by reference to pick out the tips this
     * fragment posted.
     */
    private TipData tipData = new TipData();
    /**
     * Null when the no-argument constructor is used; onBitmapData ignores a null value.
     */
    private BitmapData mBitmapData;

    public TuiGuangPointFragment(BitmapData bitmapData) {
        mBitmapData = bitmapData;
    }

    public TuiGuangPointFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_tuiguangpoint);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Sizes the card to 90% of the content height minus 45 dp, with a width-to-height ratio of
        // 0.658. For example, 1845 px of content with 45 dp as 135 px gives (1845 - 135) * 0.9 =
        // 1539 px high and 1539 * 0.658 = 1012 px wide after truncation.
        parentLL.getLayoutParams().height = (int) ((DisplayUtils.getContentHeight(getActivity()) - DisplayUtils.dpToPx(45, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);

        // The background image takes the same size as the card, so it covers it exactly.
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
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
        // The label is a string resource followed by the balance name from the app config.
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);

        // Applies the bitmap passed to the constructor. Later bitmaps arrive through the same
        // method as a subscriber.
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
        // super.onClick runs first. Only the three ids given listeners in onSetListener are
        // handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_pointrecord:
                TuiGuangShouyiRecordActivity.startFrom(getActivity(), null);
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
        // Registered after super.onCreate and removed in onDestroy. The three @Subscribe methods
        // receive events only between these calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapData(BitmapData bitmapData) {
        if (bitmapData != null) {
            Bitmap bitmap2 = bitmapData.bitmap2;
            // A recycled bitmap cannot be drawn, so it is skipped and the previous image stays.
            if (bitmap2 != null && !bitmap2.isRecycled()) {
                iv_bg.setImageBitmap(bitmap2);
            }
        }
    }

    private void refreshInfo() {
        // Sends no parameters. The parsed response is kept in pointDetail and also posted, so
        // showPoint runs on the main thread.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/game/shouyi?", null, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    // Stored before the code check, so pointDetail also holds a non-"200" reply.
                    // Only a "200" reply is posted and therefore shown.
                    pointDetail = gson.fromJson(t, PointDetailResponse.class);
                    if (pointDetail.getApi_code().equals("200")) {
                        EventBus.getDefault().post(pointDetail);
                    } else {
                        showToastShort(pointDetail.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }

                } catch (Exception e) {
                    // Any exception while parsing or checking the code ends here. The progress is
                    // still dismissed below.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                if (!isAdded()) {
                    return;
                }
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPointDetailChanged(PointDetailResponse response) {
        // Every PointDetailResponse posted on the bus triggers a redraw from the stored
        // pointDetail.
        showPoint();
    }

    private void showPoint() {
        try {
            // The try also covers a null pointDetail, which leaves the views unchanged.
            String point = pointDetail.xingtan_chongzhi;
            if (TextUtils.isEmpty(point)) {
                // An empty or missing value is shown as 0.
                point = "0";
            }
            tv_point.setText(point);
            // Both text views show the same figure.
            tv_rmb.setText(point);
        } catch (Exception e) {

        }

    }


    private void exchange() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Names the balance the exchange draws from. No amount is sent.
        param.put("moneyfrom", "xingtan_chongzhi");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/exchange?", param, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                if (!isAdded()) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(t, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.ShouYi_tip_2)));
                        // Reloads the balance so the card shows the result of the exchange.
                        refreshInfo();
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }


    private void withdraw() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("moneyfrom", "xingtan_chongzhi");
        // Same source balance as the exchange, with a withdrawal type of 2.
        param.put("tixian_type", "2");

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/withdraw?", param, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                if (!isAdded()) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    WithDrawResponse data = gson.fromJson(t, WithDrawResponse.class);
                    if (data.getApi_code().equals("200")) {
                        showToastShort(data.getApi_msg(""));
                        // Reloads the balance after the toast so the card reflects the withdrawal.
                        refreshInfo();
                    } else {
                        switch (data.getApi_code()) {
                            case "103":// 103 未实名认证
                                // For code 103, only a toast is shown if verification is already
                                // under way. Otherwise the identity screen opens as well.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(data.getApi_msg(getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(data.getApi_msg(getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            case "104"://104 未绑定微信
                                showToastShort(data.getApi_msg(getResources().getString(R.string.Common_tip_4)));
                                // For this code the toast is followed by the WeChat binding
                                // screen; 105 opens the mobile binding screen in the same way.
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105"://105 未绑定手机
                                showToastShort(data.getApi_msg(getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            case "598":
                                showToastShort(data.getApi_msg(getResources().getString(R.string.Common_tip_1)));
                                // For code 598 the app cancels the account, exits the app and
                                // opens the login screen, in that order.
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            default:
                                // Any other code is shown in a dialog by posting this fragment's
                                // own TipData. The subscriber filters by reference, so other pages
                                // ignore it.
                                tipData.tip = data.getApi_msg(getResources().getString(R.string.ShouYi_tip_1));
                                EventBus.getDefault().post(tipData);
                                break;
                        }

                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData tipData) {
        // All four pages hear TipData: each shows only the tip it posted itself.
        if (tipData == this.tipData) {
            showTip(tipData.tip);
        }
    }

    private void showTip(String tip) {
        // The dialog is built once, with a fixed title and confirm text. Later calls only replace
        // the content and show it again.
        if (mTipDialog == null) {
            mTipDialog = new TipDialog(getActivity());
            mTipDialog.setTitle(getResources().getString(R.string.Common_txt_1));
            mTipDialog.setConfirmText(getResources().getString(R.string.Common_txt_2));
        }
        mTipDialog.setContent(tip);
        mTipDialog.show();
    }

}
