/*
 * Shows the game earnings page: a sized background card, a point total with three detail values,
 * and buttons to exchange, to withdraw, or to open the record list. The values come from the
 * w11/game/shouyi request in refreshInfo, which stores the parsed reply in gamePointDetail and
 * posts it on the default EventBus. onPointDetailChanged then reads that field back to fill the
 * labels. Exchange and withdraw both send moneyfrom=game and, on code 200, call refreshInfo again
 * so the numbers match the server. Other withdraw codes either open the login, identity or binding
 * screens, or post this page's own TipData, which onShowTip shows in one reused TipDialog.
 */
package com.bratetix.onetwo.module.personal.shouyi.game;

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
import com.bratetix.onetwo.module.personal.shouyi.record.game.GameShouyiRecordActivity;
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
 * A constructor takes the background data directly, which the ValidFragment lint check reports
 * for fragments. This annotation silences that check.
 */
@SuppressLint("ValidFragment")
public class GamePointFragment extends BaseFragment {

    private ImageView iv_bg;
    private LinearLayout parentLL;

    private ImageView iv_pointrecord;

    private TextView tv_point;
    private TextView tv_taifei;
    private TextView tv_choushui;
    private TextView tv_gailv;
    private TextView tv_dhhb;
    private TextView tv_lqhb;
    private BitmapData mBitmapData;

    /**
     * Keeps the background data so onInitViews can draw it once the views have been found; no view
     * exists yet when this runs.
     */
    public GamePointFragment(BitmapData bitmapData) {
        this.mBitmapData = bitmapData;
    }

    /**
     * With this constructor mBitmapData stays null, so the first background can only come from a
     * later BitmapData event.
     */
    public GamePointFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_gamepoint);
    }

    /**
     * Sizes the card from the screen: height is 90% of the content height minus 45dp, width is
     * 0.658 of that height, and the background copies both. For example, with 1800px of content
     * and 45dp converting to 135px, height is (1800-135)*0.9 = 1498.5, cut to 1498, and width is
     * 1498*0.658 = 985.68, cut to 985. parentLL and iv_bg must already be found by onFindView when
     * this runs.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // 先设置父布局的大小，然后在计算子布局的大小
        parentLL.getLayoutParams().height = (int) ((DisplayUtils.getContentHeight(getActivity()) - DisplayUtils.dpToPx(45.0f, getActivity())) * 0.9f);
        parentLL.getLayoutParams().width = (int) (parentLL.getLayoutParams().height * 0.658f);

        // The background takes the final card size, so the bitmap fills exactly the same box as
        // the card.
        iv_bg.getLayoutParams().height = parentLL.getLayoutParams().height;
        iv_bg.getLayoutParams().width = parentLL.getLayoutParams().width;
    }

    /**
     * Loading waits until the page is first visible, and the progress shown here is closed by
     * refreshInfo's callbacks.
     */
    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // 第一次可见的时候才获取
        showProgress();
        refreshInfo();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);

        iv_pointrecord = (ImageView) findViewById(R.id.iv_pointrecord); // 记录图标

        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_taifei = (TextView) findViewById(R.id.tv_taifei);
        tv_choushui = (TextView) findViewById(R.id.tv_choushui);
        tv_gailv = (TextView) findViewById(R.id.tv_gailv);
        tv_dhhb = (TextView) findViewById(R.id.tv_dhhb); // 兑换
        tv_lqhb = (TextView) findViewById(R.id.tv_lqhb); // 领取
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The exchange label ends with the balance name from the app config, read once when the
        // views are set up.
        tv_dhhb.setText(getResources().getString(R.string.ShouYi_txt_2) + App.getApp().getAppConfig().balance_name);
        // Applies the constructor's background; onBitmapData ignores a null mBitmapData.
        onBitmapData(mBitmapData);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // The fragment itself listens for all three views, and onClick routes each click by view
        // id.
        tv_lqhb.setOnClickListener(this);
        tv_dhhb.setOnClickListener(this);
        iv_pointrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_pointrecord: // 查看明细
                GameShouyiRecordActivity.startFrom(getActivity(), null);
                break;
            case R.id.tv_dhhb://兑换
                exchange();
                break;
            case R.id.tv_lqhb://领取
                withdraw();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration makes the @Subscribe methods receive posts, including the
        // PointDetailResponse this page posts from refreshInfo, and it must be paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only bitmap1 is used, and a recycled bitmap is skipped because drawing it would throw, so
     * the previous background stays. Delivery on the main thread is what the view update needs.
     */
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
        // A reply with code "200" is posted on the EventBus, and the labels are filled in
        // onPointDetailChanged on the main thread. Any other code shows the server message or a
        // fallback toast.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/game/shouyi?", null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    // The reply is stored before the code check, so a non-200 reply also replaces
                    // the previous gamePointDetail that showPoint reads.
                    gamePointDetail = gson.fromJson(result, PointDetailResponse.class);
                    // If fromJson returns null, this call throws and the catch shows the
                    // parse-error toast instead.
                    if (gamePointDetail.getApi_code().equals("200")) {
                        // Every subscriber of PointDetailResponse on the default bus receives this
                        // post, not only this page.
                        EventBus.getDefault().post(gamePointDetail);
                    } else {
                        showToastShort(gamePointDetail.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Sits after the try and catch, so the progress closes whatever the reply held.
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                // When the page is no longer added, the progress is left alone and no toast is
                // shown.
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
        showPoint();
    }

    private void showPoint() {
        // If gamePointDetail is null, the exception is caught here and all four labels keep their
        // old text.
        try {
            // An empty or null total is shown as 0; the other three values are shown as the server
            // sent them.
            String point = gamePointDetail.total;
            if (TextUtils.isEmpty(point)) {
                point = "0";
            }
            tv_point.setText(point);
            tv_choushui.setText(gamePointDetail.choushui);
            tv_gailv.setText(gamePointDetail.gailv);
            tv_taifei.setText(gamePointDetail.taifei);
        } catch (Exception e) {

        }
    }

    /***********
     * 兑换，提现，提示 相关↓
     *****************/
    private TipData tipData = new TipData();

    /**
     * Last reply from w11/game/shouyi, written in refreshInfo and read by showPoint.
     */
    private PointDetailResponse gamePointDetail; // 接口返回

    /**
     * Exchanges the game earnings by sending moneyfrom=game. No progress dialog is shown, and a
     * success reloads the page through refreshInfo.
     */
    private void exchange() {
        HttpClient.ActionParam aparam = new HttpClient.ActionParam();
        aparam.put("moneyfrom", "game");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/exchange?", aparam, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (!isAdded()) {
                    return;
                }
                try {
                    ResponseResult responseResult = new Gson().fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // 兑换成功
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouYi_tip_2)));
                        refreshInfo();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * Asks to withdraw the game earnings with moneyfrom=game and tixian_type=2; no amount is sent
     * from this page.
     */
    private void withdraw() {
        HttpClient.ActionParam aparam = new HttpClient.ActionParam();
        aparam.put("moneyfrom", "game");
        aparam.put("tixian_type", "2");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/withdraw?", aparam, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (!isAdded()) {
                    return;
                }
                try {
                    WithDrawResponse responseResult = new Gson().fromJson(result, WithDrawResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // The success branch passes an empty fallback text, unlike the error
                        // branches, which fall back to string resources.
                        showToastShort(responseResult.getApi_msg(""));
                        refreshInfo();
                    } else {
                        switch (responseResult.getApi_code()) {
                            // Code 598 goes through App's cancelAccount and exitApplication, and
                            // then starts LoginActivity from this page's activity.
                            case "598":
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_1)));
                                App.getApp().cancelAccount();
                                App.getApp().exitApplication();
                                LoginActivity.startFrom(getActivity(), null);
                                break;
                            case "103":
                                // Code 103 opens IdentityActivity only when the user is not
                                // already verifying; otherwise only a toast is shown.
                                if (App.getApp().getUserInfo().isVerifing()) {
                                    showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_2)));
                                } else {
                                    showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_3)));
                                    IdentityActivity.startFrom(getActivity(), null);
                                }
                                break;
                            // Codes 104 and 105 each show a toast and then open the matching
                            // binding screen.
                            case "104":
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_4)));
                                BindWxActivity.startFrom(getActivity());
                                break;
                            case "105":
                                showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Common_tip_5)));
                                BindMobileActivity.startFrom(getActivity());
                                break;
                            default:
                                // Any other code reuses the single tipData instance and posts it.
                                // onShowTip recognises the post by identity, so a fresh TipData
                                // object would not open this page's dialog.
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
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /******************* 通用提示 ********************/
    private TipDialog mTipDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTip(TipData data) {
        // All four pages hear TipData: each shows only the tip it posted itself.
        if (data == tipData) {
            showTip(data.tip);
        }
    }

    /**
     * The dialog is built on first use with a fixed title and confirm text; later calls only swap
     * the content and show it again.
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
