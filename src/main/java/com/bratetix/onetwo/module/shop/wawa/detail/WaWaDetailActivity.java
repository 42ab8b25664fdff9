/*
 * Shows one goods item and runs its purchase flow, all coordinated through EventBus events that
 * this activity posts to itself and handles on the main thread. On create it loads the item by id,
 * stores it in mWaWaDetail and posts a WaWaDetailData marker, whose handler fills the banner, the
 * text fields and the HTML description. The buy button, for a logged-in user, refreshes user info;
 * the UserInfo handler compares the balance against the price, then fetches the address. It posts
 * NoAddressData (address prompt) or GoPayData (confirm dialog, then the payment choice). WeChat or
 * Alipay results come back as WXPayData or AliPayData events, and a success shows a result dialog.
 */
package com.bratetix.onetwo.module.shop.wawa.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.alipay.AliPayData;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.personal.shouhuoaddress.ShouHuoAddressActivity;
import com.bratetix.onetwo.module.shop.wawa.fnz.NotEnoughDialog;
import com.bratetix.onetwo.module.shop.wawa.jifen.PointNotEnoughDialog;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.pojo.personal.AddressDetail;
import com.bratetix.onetwo.pojo.personal.AddressResponse;
import com.bratetix.onetwo.pojo.shop.wawa.GoPayData;
import com.bratetix.onetwo.pojo.shop.wawa.WaWaDetail;
import com.bratetix.onetwo.pojo.shop.wawa.WaWaDetailResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.bratetix.onetwo.wxapi.WXPayData;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.BannerViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaDetailActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_buy;
    private TextView tv_name;
    private TextView tv_des;
    private TextView tv_price;
    private WebView webView;
    /**
     * Read from the "dynamicid" extra. It is the id in the detail query and is sent under
     * showuserid in every charge request.
     */
    private String mGoodsId;
    /**
     * Set only when the detail response has api_code "200". The rendering code and the balance
     * check both read it.
     */
    private WaWaDetail mWaWaDetail;
    private ConvenientBanner cb_adv;
    private WaWaDetailActivity.BannerAdapter mAdvAdapter;
    private ArrayList<String> mAdvs;
    private PointNotEnoughDialog mPointNoTip;
    private NotEnoughDialog mFnzNoTip;
    private PayTipDialog mWaWaCountTip;
    private NoAddressTipDialog mNoAdressTip;
    private PayResultDialog mPaySuccessTip;
    private AddressDetail mAddressDetail;
    private IWXAPI WXApi;
    /**
     * Filled from app config when the pay tip is confirmed. It is the amount sent by every charge
     * request.
     */
    private String payRMB;
    /**
     * One reusable instance that carries no data. Posting it only signals that an address exists
     * and payment can start.
     */
    private GoPayData goPayData = new GoPayData();
    private PayTypeDialog payTypeDialog;

    /**
     * Reuses the caller's intent, keeping its extras, and only retargets it at this activity. A
     * null intent starts the activity without a goods id.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WaWaDetailActivity.class);
        } else {
            intent.setClass(context, WaWaDetailActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Puts the goods id under the same "dynamicid" key that onGetIntent reads back.
     */
    public static void startFrom(Context context, String goodsId) {
        Intent intent = new Intent(context, WaWaDetailActivity.class);
        intent.putExtra("dynamicid", goodsId);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawa_detail);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mGoodsId = intent.getStringExtra("dynamicid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy. Without it, none of the detail, user-info,
        // address or payment events below would reach this activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The WebView is configured before any content can load. The progress shown here stays up
        // until onDynamicDataChange dismisses it, or until a failed query finishes the activity.
        initWebview();
        showProgress();
        queryWaWaDetail();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        cb_adv = findViewById(R.id.cb_adv);
        tv_buy = findViewById(R.id.tv_buy);
        tv_des = findViewById(R.id.tv_des);
        tv_name = findViewById(R.id.tv_name);
        tv_price = findViewById(R.id.tv_price);
        webView = findViewById(R.id.webView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_buy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_buy:
                // With no logged-in user, the button only opens login. The purchase has to be
                // started again afterwards.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                } else {
                    // getSelfUserInfo is inherited. With the flag set, the next UserInfo event
                    // handled by onUserInfoChange continues the purchase, and the flag is cleared
                    // there so later user-info events are ignored.
                    buying = true;
                    showProgress();
                    getSelfUserInfo();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void queryWaWaDetail() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("id", mGoodsId);
        // Any failure here closes the activity, because the page has nothing to show without the
        // detail.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/goods_detail?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onSuccess(String s) {
                WaWaDetailResponse response = null;
                try {
                    response = new Gson().fromJson(s, WaWaDetailResponse.class);
                    // Only api_code "200" counts as success. Any other code shows the server's
                    // message, falls back to a local string, and finishes.
                    if (response.getApi_code().equals("200")) {
                        mWaWaDetail = response.data;
                        // The marker carries nothing. The handler reads mWaWaDetail, which is
                        // assigned just before the post, so this order must stay.
                        EventBus.getDefault().post(waWaDetailData);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        finish();
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });
    }

    /**
     * A single shared marker instance, reused for every detail post.
     */
    private WaWaDetailData waWaDetailData = new WaWaDetailData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDataChange(WaWaDetailData waWaDetailData) {
        dismissProgress();
        showPic();
        // Adds sizing attributes to every "<img" tag so that description images take the WebView's
        // full width. The HTML is then loaded as UTF-8 text/html.
        webView.loadData(mWaWaDetail.description.replace("<img", "<img " +
                "height=\"auto\"; width=\"100%\""), "text/html; charset=UTF-8", null);

    }


    private void showPic() {
        if (mWaWaDetail == null) {
            return;
        }
        String jifenStr;

        // Category "ww" picks the points suffix and the buy background. Every other category picks
        // the second suffix and the exchange background; the same split decides which balance
        // onUserInfoChange checks.
        if ("ww".equals(mWaWaDetail.category)) {
            jifenStr = getResources().getString(R.string.WaWaShop_txt_3);
            tv_buy.setBackgroundResource(R.drawable.shape_wawa_buy);
        } else {
            jifenStr = getResources().getString(R.string.WaWaShop_txt_4);
            tv_buy.setBackgroundResource(R.drawable.shape_wawa_duihuan);
        }
        tv_title.setText(mWaWaDetail.title);
        // The raw price string is joined to the suffix. For example, price "300" shows as "300"
        // followed by the chosen unit text.
        tv_price.setText(mWaWaDetail.price + jifenStr);
        tv_name.setText(mWaWaDetail.title);
        tv_des.setText(mWaWaDetail.subtitle);

        mAdvs = mWaWaDetail.getImgs();
        // The banner is only built the first time. A later call updates the text views but keeps
        // the first adapter and image list.
        if (mAdvAdapter == null) {
            // Sets the banner height to the screen width in pixels, so on a 1080-pixel-wide screen
            // it becomes a 1080×1080 square.
            cb_adv.getLayoutParams().height = DisplayUtils.getDisplayMetrics(this).widthPixels;
            mAdvAdapter = new WaWaDetailActivity.BannerAdapter(this, mAdvs);

            cb_adv.setAdapter(mAdvAdapter);
            // With a single image there are no indicators and no looping. With more images,
            // indicators are drawn per image and the pages loop.
            if (mAdvs.size() == 1) {
                cb_adv.setIndicatorVisible(false);
            } else {
                cb_adv.setIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                cb_adv.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                cb_adv.setIndicatorVisible(true);
                cb_adv.setIndicatorDrawables((new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}), mAdvs.size());

                // 开始自动翻页
                cb_adv.setCanLoop(true);
                // Auto-turns every 5000 ms, which is one page every 5 seconds.
                cb_adv.startTurning(5000L);
            }

        }
    }

    /**
     * Binds the image path strings to banner pages: each page inflates item_wawa_banner and loads
     * one image.
     */
    private class BannerAdapter extends BaseBannerAdapter<String, WaWaDetailActivity.BannerHolder> {

        public BannerAdapter(Context context, ArrayList<String> dataArray) {
            super(context, dataArray);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_banner, parent, false);
        }

        @Override
        public BannerHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new WaWaDetailActivity.BannerHolder(view);
        }

        @Override
        public void onBindViewHolder(WaWaDetailActivity.BannerHolder holder, int position) {
            String pic = (String) getItem(position);
            // Each stored path is resolved to a full URL before loading.
            ImageLoader.loadSource(getContext(), holder.advImage, ApiEndpoints.resolveImageUrl(pic));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


        }
    }

    /**
     * Holds the one ImageView of a banner page.
     */
    private class BannerHolder extends BannerViewHolder {
        public ImageView advImage;

        public BannerHolder(View itemView) {
            super(itemView);
            advImage = itemView.findViewById(R.id.iv_adv);
        }
    }

    /** Set by the buy button: only the user info it asks for runs the buy flow. */
    private boolean buying;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo userInfo) {
        if (!buying) {
            return;
        }
        // Cleared before any check, so one buy tap triggers at most one balance check.
        buying = false;
        // Category "ww" is paid from the point balance. Every other category uses totalintegral,
        // and a shortfall there shows a different dialog.
        if ("ww".equals(mWaWaDetail.category)) {
            String point = mWaWaDetail.price;
            String myPoint = App.getApp().getUserInfo().point;
            try {
                long pointInt = Long.valueOf(point);
                long myPointInt = Long.valueOf(myPoint);
                // Both strings are parsed as long. For example, price "500" against point "320"
                // gives 320 < 500, which shows the insufficient-points dialog. With point "800"
                // the flow goes on to the address lookup, and the progress stays up.
                if (myPointInt < pointInt) {
                    dismissProgress();
                    showPointTip();
                } else {
                    queryMyAddress();
                }
            } catch (Exception e) {
                dismissProgress();
                showPointTip();
            }
        } else {
            String point = mWaWaDetail.price;
            // Non-"ww" goods compare the same price against totalintegral.
            String myPoint = App.getApp().getUserInfo().totalintegral;
            try {
                long pointInt = Long.valueOf(point);
                long myPointInt = Long.valueOf(myPoint);
                if (myPointInt < pointInt) {
                    dismissProgress();
                    showFnzTip();
                } else {
                    queryMyAddress();
                }
            } catch (Exception e) {
                dismissProgress();
                showFnzTip();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoAddress(NoAddressData noAddressData) {
        showNoAdress();
    }

    /**
     * The dialog is created once and reused. Its listener is set only at creation.
     */
    private void showNoAdress() {
        if (mNoAdressTip == null) {
            mNoAdressTip = new NoAddressTipDialog(this);
            mNoAdressTip.setListener(new NoAddressTipDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Confirm opens the address screen. The user has to tap buy again afterwards.
                    ShouHuoAddressActivity.startFrom(WaWaDetailActivity.this);
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mNoAdressTip.show();
    }

    private void showPointTip() {
        if (mPointNoTip == null) {
            mPointNoTip = new PointNotEnoughDialog(this);
        }
        mPointNoTip.show();
    }

    private void showFnzTip() {
        if (mFnzNoTip == null) {
            mFnzNoTip = new NotEnoughDialog(this);
        }
        mFnzNoTip.show();
    }

    /**
     * Reached only through GoPayData, after the balance and address checks have passed.
     */
    private void buy() {
        showPayTip();
    }


    private void showPayTip() {
        if (mWaWaCountTip == null) {
            mWaWaCountTip = new PayTipDialog(this);
            mWaWaCountTip.setListener(new PayTipDialog.PayTipListener() {
                @Override
                public void onConfirm() {
                    // The charged amount comes from the app config value zww_express_money, not
                    // from the goods price.
                    payRMB = App.getApp().getAppConfig().zww_express_money;
                    showPayDialog();
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mWaWaCountTip.show();
    }

    /**
     * Wide viewport with overview mode fits the description page to the screen width. JavaScript,
     * DOM storage and caching stay on for the loaded HTML.
     */
    private void initWebview() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString("User-Agent:Android");//设置用户代理，一般不设置
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A fixed 100 text zoom stops the system font-size setting from rescaling the description.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
    }

    private void queryMyAddress() {
        // No parameters are sent. Every path dismisses the progress that the buy tap showed.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/fahuo_address?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String s) {
                AddressResponse response = null;
                try {
                    response = new Gson().fromJson(s, AddressResponse.class);
                    // A non-200 reply leaves mAddressDetail holding whatever an earlier lookup
                    // stored.
                    if (response.getApi_code().equals("200")) {
                        mAddressDetail = response.data;
                    }
                    if (mAddressDetail == null) {
                        EventBus.getDefault().post(new NoAddressData());
                        dismissProgress();
                        return;
                    }
                    // An address object whose shouhuo_address is null or empty counts as having no
                    // address.
                    if (TextUtils.isEmpty(mAddressDetail.shouhuo_address)) {
                        EventBus.getDefault().post(new NoAddressData());
                        dismissProgress();
                        return;
                    }
                    dismissProgress();
                    // Progress is dismissed first. This event leads through onGoPayEvent and buy
                    // to the pay confirmation dialog.
                    EventBus.getDefault().post(goPayData);
                    //已有地址
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    dismissProgress();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoPayEvent(GoPayData data) {
        buy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayResultEvent(WXPayData data) {
        if (data.success) {
            showPaySuccessTip();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayResultEvent(AliPayData data) {
        if (data.success) {
            showPaySuccessTip();
        }
    }

    private void showPaySuccessTip() {
        if (mPaySuccessTip == null) {
            mPaySuccessTip = new PayResultDialog(this);
        }
        mPaySuccessTip.show();
    }

    /**
     * Built once. Its two callbacks start the WeChat or Alipay charge, and both use the current
     * payRMB.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.PayTypeListener() {
                @Override
                public void onWechatPay() {
                    wxPay();
                }

                @Override
                public void onAlipay() {
                    aliPay();
                }
            });
        }
        payTypeDialog.show();
    }

    private void wxPay() {
        // The WeChat API object is created and registered only on the first WeChat payment, then
        // reused.
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(WaWaDetailActivity.this, "YOUR_WECHAT_APP_ID");
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        // The same charge endpoint serves both methods. Here par1 "wx" selects WeChat, and par2
        // gives the platform.
        actionParam.put("amount", payRMB);
        actionParam.put("par1", "wx");
        actionParam.put("par2", "android");
        actionParam.put("showuserid", mGoodsId);
        actionParam.put("paytype", "youfei_goods");

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge?", actionParam
                , new HttpCallback() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            WxPayResponse wxPayData = new Gson().fromJson(s, WxPayResponse.class);
                            if (wxPayData.getApi_code().equals("200")) {
                                // Copies the server-signed order fields into a PayReq and hands it
                                // to the WeChat app. Any WXPayData event posted later is handled
                                // by onPayResultEvent.
                                PayReq request = new PayReq();
                                request.appId = wxPayData.appid;
                                request.partnerId = wxPayData.partnerid;
                                request.prepayId = wxPayData.prepayid;
                                request.nonceStr = wxPayData.noncestr;
                                request.timeStamp = wxPayData.timestamp;
                                request.packageValue = wxPayData.packageValue;
                                request.sign = wxPayData.sign;
                                WXApi.sendReq(request);
                            } else {
                                showToastShort(wxPayData.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    /**
     * Builds a browser payment URL from the same order data and opens it in WebActivity instead of
     * an app SDK.
     */
    private void wxH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "weixin");
        actionParam.put("paytype", "youfei_goods");
        actionParam.put("showuserid", mGoodsId);
        actionParam.put("amount", payRMB);
        ArrayList<RequestParam.ParamKV> parms = actionParam.getParams();
        String p = "";
        // The entries are joined as key=value with "&" between them and none before the first. For
        // example, usernumber 1001 and payRMB "8" begin the string
        // "extra=1001_8&from=android&type=weixin…".
        for (int i = 0; i < parms.size(); i++) {
            RequestParam.ParamKV p1 = parms.get(i);
            if (i == 0) {
                p += p1.getKey() + "=" + p1.getValue();
            } else {
                p += "&" + p1.getKey() + "=" + p1.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + p);
        WebActivity.startFrom(this, intent);
    }

    /**
     * Identical to wxPay except that par1 is "zfb". On success it starts AliPayActivity instead of
     * calling an SDK here.
     */
    private void aliPay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        actionParam.put("par1", "zfb");
        actionParam.put("par2", "android");
        actionParam.put("showuserid", mGoodsId);
        actionParam.put("paytype", "youfei_goods");

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge?", actionParam
                , new HttpCallback() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String s) {
                        AliPayResponse aliPayData = null;
                        try {
                            aliPayData = new Gson().fromJson(s, AliPayResponse.class);
                            if (aliPayData.getApi_code().equals("200")) {
                                // Each order field from the response goes to AliPayActivity as its
                                // own extra, and price carries payRMB.
                                Intent intent = new Intent(WaWaDetailActivity.this, AliPayActivity.class);
                                intent.putExtra("price", payRMB);
                                intent.putExtra("orderid", aliPayData.orderid);
                                intent.putExtra("body", aliPayData.info_order);
                                intent.putExtra("notifyurl", aliPayData.notify_url);
                                intent.putExtra("partner", aliPayData.partner);
                                intent.putExtra("private", aliPayData.private_key);
                                intent.putExtra("seller", aliPayData.seller_email);
                                startActivity(intent);
                            } else {
                                showToastShort(aliPayData.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    /**
     * Same URL building as wxH5Pay; only the type value "alipay" differs.
     */
    private void aliH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "alipay");
        actionParam.put("paytype", "youfei_goods");
        actionParam.put("showuserid", mGoodsId);
        actionParam.put("amount", payRMB);
        ArrayList<RequestParam.ParamKV> parms = actionParam.getParams();
        String p = "";
        for (int i = 0; i < parms.size(); i++) {
            RequestParam.ParamKV p1 = parms.get(i);
            if (i == 0) {
                p += p1.getKey() + "=" + p1.getValue();
            } else {
                p += "&" + p1.getKey() + "=" + p1.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + p);
        WebActivity.startFrom(this, intent);
    }
}
