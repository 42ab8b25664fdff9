/*
 * Shows the user's saved shipping address, lets them pick province, city and district, and then
 * either requests shipment directly or charges a shipping fee through WeChat or Alipay first.
 * queryMyAddress fetches the stored address over HTTP and posts a MyAddressData event, whose
 * handler fills the fields through showInfo. Region lists come from AMap district searches run on
 * a cached thread pool. Each city or district search posts an AMapQueryData event, and onQueryDone
 * reopens the chooser at currentLevel. submit validates the fields, saves an AddressConfig on App,
 * and then picks the free or paid path from payRMB.
 */
package com.bratetix.onetwo.module.personal.wawa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.AddressConfig;
import com.bratetix.onetwo.module.personal.shouhuoaddress.AMapQueryData;
import com.bratetix.onetwo.module.personal.shouhuoaddress.CityChooseDialog;
import com.bratetix.onetwo.module.personal.shouhuoaddress.ShouHuoAddressActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.pojo.personal.AddressDetail;
import com.bratetix.onetwo.pojo.personal.AddressResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class FaHuoActivity extends BaseActivity {

    /**
     * Steps of the region chooser. currentLevel holds one of these and decides which list the
     * dialog shows and how a pick is applied.
     */
    private static final int LEVEL_PROVINCE = 0;
    private static final int LEVEL_CITY = 1;
    private static final int LEVEL_DISCTRICT = 2;
    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_address;
    private EditText et_name;
    private EditText et_phone;
    private AddressDetail mAddressDetail;
    /**
     * Created on the first WeChat payment and reused after that.
     */
    private IWXAPI WXApi;
    /**
     * Fee as text from the "money" extra. Null, empty or "0" means shipping is free.
     */
    private String payRMB;
    private TextView tv_money;
    private EditText et_detail;
    private TextView et_post;
    private PayTypeDialog payTypeDialog;
    private TextView tv_province;
    private TextView tv_city;
    private TextView tv_district;
    private String province;
    private String city;
    private String district;
    /**
     * Starts at the province step. Picking a province moves it to the city step, and picking a
     * city moves it to the district step.
     */
    private int currentLevel = LEVEL_PROVINCE;
    /**
     * When true, onResume closes the screen as soon as the user comes back to it. onWechatPay sets
     * it to false.
     */
    private boolean isH5Click = false;
    private MyAddressData myAddressData;
    private String post;
    private CityChooseDialog mCityChooseDialog;
    /**
     * Region name lists. Background searches fill them, and the chooser dialog reads them. Each
     * list is replaced only when its search returns entries.
     */
    private ArrayList<String> mAllProvinces;
    private ArrayList<String> mNowCities;
    private ArrayList<String> mNowDisctricts;
    /**
     * Cleared when a district search returns no sub-districts. The district view is then hidden,
     * and the district is dropped from validation and from the joined address. Picking a new
     * province or city sets it back to true.
     */
    private boolean needDisctrict = true;
    private AMapQueryData aMapQueryData;
    /**
     * Created lazily by whichever query runs first, and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private TextView tv_edit;

    /**
     * The same two event objects are posted every time. Subscribers are chosen by the event's
     * type, and the handlers ignore the contents.
     */
    public FaHuoActivity() {
        myAddressData = new MyAddressData();
        aMapQueryData = new AMapQueryData();
    }

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, FaHuoActivity.class);
        context.startActivity(intent);
    }

    /**
     * The money string decides in submit whether a payment dialog appears.
     */
    public static void startFrom(Context context, String money) {
        Intent intent = new Intent(context, FaHuoActivity.class);
        intent.putExtra("money", money);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fahuo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so this activity is already a subscriber while the
        // base class does its setup. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this); //注册EventBus
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Null when the screen was opened through the one-argument startFrom.
        payRMB = intent.getStringExtra("money");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The fields are read-only here. The address is edited in ShouHuoAddressActivity, which is
        // reached through tv_edit.
        et_name.setEnabled(false);
        et_phone.setEnabled(false);
        et_address.setEnabled(false);
        et_detail.setEnabled(false);
        et_post.setEnabled(false);
        tv_province.setEnabled(false);
        tv_city.setEnabled(false);
        tv_district.setEnabled(false);

        // Prefetches provinces so the first tap on the province view has data. This search posts
        // no event, so a tap before it finishes does nothing.
        queryAllProvince();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return early, so the address query below still runs.
        if (isH5Click) {
            finish();
        }
        //查询我的地址
        queryMyAddress();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_district = (TextView) findViewById(R.id.tv_district);
        et_detail = (EditText) findViewById(R.id.et_detail);
        et_post = (TextView) findViewById(R.id.et_post);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // setText with null shows empty text when no money extra was passed.
        tv_money.setText(payRMB);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_province.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_district.setOnClickListener(this);
        tv_edit.setOnClickListener(this);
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
            case R.id.tv_province:
                currentLevel = LEVEL_PROVINCE;
                showCityChooseDialog();
                break;
            case R.id.tv_city:
                // Taps cascade back to the first missing level. With no province and no city, a
                // district tap calls the city click, which calls the province click, so the
                // province list opens.
                if (TextUtils.isEmpty(province)) {
                    tv_province.callOnClick();
                    break;
                }
                currentLevel = LEVEL_CITY;
                showCityChooseDialog();
                break;
            case R.id.tv_district:
                if (TextUtils.isEmpty(city)) {
                    tv_city.callOnClick();
                    break;
                }
                currentLevel = LEVEL_DISCTRICT;
                showCityChooseDialog();
                break;
            case R.id.tv_edit:
                ShouHuoAddressActivity.startFrom(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this); //取消注册EventBus
        // Stops the pool so that searches still queued do not run after the screen is gone.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    private void showInfo() {
        // Null until a query returns code "200". In that case the fields keep whatever they showed
        // before.
        if (mAddressDetail != null) {
            et_name.setText(mAddressDetail.shouhuo_name);
            et_phone.setText(mAddressDetail.shouhuo_mobile);
            if (!TextUtils.isEmpty(mAddressDetail.province)) {
                tv_province.setText(mAddressDetail.province);
                province = mAddressDetail.province;
                // Loads the city list for the stored province, so the chooser is ready without
                // another pick. The search ends by posting AMapQueryData.
                queryCity(province);
            }
            if (!TextUtils.isEmpty(mAddressDetail.city)) {
                tv_city.setText(mAddressDetail.city);
                city = mAddressDetail.city;
                // Loads districts for the stored city. An empty result clears needDisctrict and
                // hides the district view.
                queryDisctricts(city);
            }

            if (!TextUtils.isEmpty(mAddressDetail.area)) {
                tv_district.setText(mAddressDetail.area);
                district = mAddressDetail.area;
            }
            et_detail.setText(mAddressDetail.shouhuo_address);
        }

    }

    private void showCityChooseDialog() {
        // Each check returns silently when the list for the current step has not loaded.
        // onQueryDone calls this again after a city or district search finishes.
        if ((mAllProvinces == null || mAllProvinces.size() == 0) && currentLevel == LEVEL_PROVINCE) {
            return;
        }

        if ((mNowCities == null || mNowCities.size() == 0) && currentLevel == LEVEL_CITY) {
            return;
        }

        if ((mNowDisctricts == null || mNowDisctricts.size() == 0) && currentLevel == LEVEL_DISCTRICT) {
            return;
        }

        // Built once. The listener reads currentLevel at the time of each pick, so one dialog
        // serves all three steps.
        if (mCityChooseDialog == null) {
            mCityChooseDialog = new CityChooseDialog(this);
            mCityChooseDialog.setOnCitySelectedListener(new CityChooseDialog.OnCitySelectedListener() {
                @Override
                public void onCitySelected(String str) {
                    // A new province clears the city and district and resets their hint texts. The
                    // level moves to the city step, so when queryCity posts its event, onQueryDone
                    // opens the city list without a tap.
                    if (currentLevel == LEVEL_PROVINCE) {
                        province = str;
                        tv_province.setText(province);
                        currentLevel = LEVEL_CITY;

                        city = null;
                        tv_city.setText(getResources().getString(R.string.ShouHuo_txt_10));
                        district = null;
                        tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                        tv_district.setVisibility(View.VISIBLE);
                        needDisctrict = true;   //先设置true，如果数据为null或者0，然后隐藏掉否
                        queryCity(province);
                    } else if (currentLevel == LEVEL_CITY) {
                        city = str;
                        tv_city.setText(city);
                        currentLevel = LEVEL_DISCTRICT;

                        district = null;
                        tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                        tv_district.setVisibility(View.VISIBLE);
                        needDisctrict = true;
                        queryDisctricts(city);
                    } else {
                        // A district pick leaves currentLevel at the district step, so a later tap
                        // on the city or province view sets the level again.
                        district = str;
                        tv_district.setText(district);
                    }
                }
            });
        }

        if (currentLevel == LEVEL_PROVINCE) {
            mCityChooseDialog.setCities(mAllProvinces);
        } else if (currentLevel == LEVEL_CITY) {
            mCityChooseDialog.setCities(mNowCities);
        } else {
            mCityChooseDialog.setCities(mNowDisctricts);
        }
        mCityChooseDialog.show();
    }

    /**
     * Checks are made in field order, and the first failure shows its toast and stops.
     */
    private void submit() {
        //提交之前要检查一下所有代填的项
        String name = et_name.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_1));
            return;
        }
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_2));
            return;
        }
        // Only the length is checked, so any 11 characters pass.
        if (phone.length() != 11) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_4));
            return;
        }

        if (TextUtils.isEmpty(province)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        if (TextUtils.isEmpty(city)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        // When needDisctrict is false, for a city with no sub-districts, a missing district is
        // accepted.
        if (TextUtils.isEmpty(district) && needDisctrict) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        String address_detail = et_detail.getText().toString();
        if (TextUtils.isEmpty(address_detail)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        // Parts are joined with no separator. For example, province "A", city "B", district "C"
        // and detail "D" give "ABCD". With needDisctrict false the result is "ABD".
        et_address.setText(province + city + (needDisctrict ? district : "") + address_detail);
        String address = et_address.getText().toString();
        if (TextUtils.isEmpty(address)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        post = et_post.getText().toString(); //邮编不需要检查

        AddressConfig addressConfig = new AddressConfig();
        addressConfig.name = name;
        addressConfig.phone = phone;
        addressConfig.province = province;
        addressConfig.city = city;
        addressConfig.district = district;
        addressConfig.detail = address_detail;
        addressConfig.post = post;
        addressConfig.address = address;

        // The config is saved before payment starts, so it is kept even if payment is later
        // cancelled.
        App.getApp().saveAddresspConfig(addressConfig);

        // Only exact "0" counts as free. For example, "0.00" still opens the payment dialog.
        if (!TextUtils.isEmpty(payRMB) && !"0".equals(payRMB)) {
            showPayDialog();
        } else {
            //免费的情况->提交申请
            shenQingFaHuo();
        }
    }

    /**
     * Receives the WeChat payment outcome. On success the screen closes. On failure nothing
     * happens, and the user can submit again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWXPayResult(com.bratetix.onetwo.wxapi.WXPayData data) {
        if (data.success) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_6));
            finish();
        }
    }

    /**
     * Same handling for an Alipay result posted after AliPayActivity finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliPayResult(com.bratetix.onetwo.alipay.AliPayData data) {
        if (data.success) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_6));
            finish();
        }
    }

    /**
     * Free shipment request with no parameters. Code "200" closes the screen, and any other code
     * keeps it open with a message.
     */
    private void shenQingFaHuo() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/mydolls_fahuo?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    // A body that fails to parse, or that yields a null result or code, throws and
                    // is caught below, giving the parse-error toast.
                    ResponseResult result = gson.fromJson(content, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.ShouHuo_tip_6)));
                        finish();
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    private void showPayDialog() {
        // Created once. Later calls show the same dialog with the same listener.
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.PayTypeListener() {
                @Override
                public void onWechatPay() {
                    wxPay();
                    isH5Click = false; //原生微信支付，结果由onWXPayResult处理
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
        if (WXApi == null) {
            // The API object is created and the app ID registered before the charge request,
            // because the success callback uses WXApi to send the pay request.
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID"); // 注册微信
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }

        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // par1 selects WeChat for the charge endpoint. The other values match those sent by
        // aliPay.
        param.put("amount", payRMB);
        param.put("par1", "wx");
        param.put("par2", "android");
        param.put("paytype", "youfei");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse result = gson.fromJson(content, WxPayResponse.class);
                    if (result.getApi_code().equals("200")) {
                        // Copies the server's signed order fields into the SDK request. The
                        // payment result arrives later through onWXPayResult.
                        PayReq req = new PayReq();
                        req.appId = result.appid;
                        req.partnerId = result.partnerid;
                        req.prepayId = result.prepayid;
                        req.nonceStr = result.noncestr;
                        req.timeStamp = result.timestamp;
                        req.packageValue = result.packageValue;
                        req.sign = result.sign;
                        WXApi.sendReq(req);
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void wxH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Joins the user number and the fee with "_", as the inline note says.
        String extra = App.getApp().getUserInfo().usernumber + "_" + payRMB; //参数：用户id_支付金额
        param.put("extra", extra);
        param.put("from", "android");   //来源
        param.put("paytype", "youfei");
        param.put("type", "weixin"); // alipay->支付宝    weixin 微信
        param.put("amount", payRMB);

        String str = "";
        ArrayList<RequestParam.ParamKV> allParam = param.getParams();
        // Joins the parameters as key=value pairs separated by "&", in the order they were put,
        // with no URL encoding. For usernumber 1001 and fee "9.9" this gives
        // extra=1001_9.9&from=android&paytype=youfei&type=weixin&amount=9.9.
        for (int i = 0; i < allParam.size(); i++) {
            RequestParam.ParamKV item = allParam.get(i);
            if (i == 0) {
                str = str + item.getKey() + "=" + item.getValue();
            } else {
                str = str + "&" + item.getKey() + "=" + item.getValue();
            }
        }
        Intent in = new Intent();
        // The web page handles the payment. This method only builds the URL and opens WebActivity.
        in.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + str);
        WebActivity.startFrom(this, in);

    }

    /**
     * Same charge request as wxPay with par1 "zfb". On code "200" the server's order data is
     * passed to AliPayActivity, which reports back through onAliPayResult.
     */
    private void aliPay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        param.put("par1", "zfb");
        param.put("par2", "android");
        param.put("paytype", "youfei");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse result = gson.fromJson(content, AliPayResponse.class);
                    if (result.getApi_code().equals("200")) {

                        Intent in = new Intent(FaHuoActivity.this, AliPayActivity.class);
                        in.putExtra("price", payRMB);
                        in.putExtra("orderid", result.orderid);
                        in.putExtra("body", result.info_order);
                        in.putExtra("notifyurl", result.notify_url);
                        in.putExtra("partner", result.partner);
                        in.putExtra("private", result.private_key);
                        in.putExtra("seller", result.seller_email);
                        startActivity(in);

                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Builds an H5 payment URL in the same way as wxH5Pay, but with type "alipay" and the
     * parameters in a different order.
     */
    private void aliH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        String extra = App.getApp().getUserInfo().usernumber + "_" + payRMB; //参数：用户id_支付金额
        param.put("extra", extra);
        param.put("from", "android");   //来源
        param.put("type", "alipay"); // alipay->支付宝    weixin 微信
        param.put("paytype", "youfei");
        param.put("amount", payRMB);
        String str = "";
        ArrayList<RequestParam.ParamKV> allParam = param.getParams();
        for (int i = 0; i < allParam.size(); i++) {
            RequestParam.ParamKV item = allParam.get(i);
            if (i == 0) {
                str = str + item.getKey() + "=" + item.getValue();
            } else {
                str = str + "&" + item.getKey() + "=" + item.getValue();
            }
        }
        Intent in = new Intent();
        in.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + str);
        WebActivity.startFrom(this, in);

    }

    private void queryMyAddress() {
        // Both callbacks post the same event, so showInfo runs after each query whatever the
        // outcome. ThreadMode.MAIN makes it run on the main thread whichever thread the callback
        // used.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/fahuo_address?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                EventBus.getDefault().post(myAddressData);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = new Gson();
                    AddressResponse addressResponse = gson.fromJson(content, AddressResponse.class);
                    if (addressResponse.getApi_code().equals("200")) {
                        // A non-200 code or a parse error leaves mAddressDetail unchanged. The
                        // first time it stays null, so showInfo does nothing.
                        mAddressDetail = addressResponse.data;
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(myAddressData);
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMyAddress(MyAddressData addressData) {
        showInfo();
    }

    /**
     * searchDistrict blocks, so it runs on the pool. The sub-districts of the first result for the
     * keyword become the province names.
     */
    private void queryAllProvince() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Skips the search once provinces are loaded, so calling this again costs nothing.
                if (mAllProvinces == null) {
                    DistrictSearch districtSearch = new DistrictSearch(getApplicationContext());
                    DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                    districtSearchQuery.setKeywords("中国");
                    districtSearchQuery.setShowBoundary(false);
                    districtSearch.setQuery(districtSearchQuery);
                    try {
                        DistrictResult districtResult = districtSearch.searchDistrict();
                        ArrayList<DistrictItem> districtItems = new ArrayList<>(districtResult.getDistrict().get(0).getSubDistrict());
                        if (districtItems != null && districtItems.size() != 0) {
                            mAllProvinces = new ArrayList<>();
                            for (DistrictItem item : districtItems) {
                                mAllProvinces.add(item.getName());
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * The keyword is a province name. The sub-districts of the first result become the city list.
     */
    private void queryCity(final String keyword) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                //查询City
                DistrictSearch districtSearch = new DistrictSearch(getApplicationContext());
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                districtSearchQuery.setKeywords(keyword);
                districtSearchQuery.setShowBoundary(false);
                districtSearch.setQuery(districtSearchQuery);
                try {
                    DistrictResult districtResult = districtSearch.searchDistrict();
                    ArrayList<DistrictItem> districtItems = new ArrayList<>(districtResult.getDistrict().get(0).getSubDistrict());
                    if (districtItems != null && districtItems.size() != 0) {
                        mNowCities = new ArrayList<>();
                        for (DistrictItem item : districtItems) {
                            mNowCities.add(item.getName());
                        }
                    }
                } catch (Exception e) {

                }
                // Posted even when the search fails or returns nothing, so onQueryDone always
                // runs. showCityChooseDialog then returns at once if the list is still empty.
                EventBus.getDefault().post(aMapQueryData);
            }
        });
    }

    /**
     * The keyword is a city name. The flow is the same as queryCity, but an empty result also
     * records that no district is needed.
     */
    private void queryDisctricts(final String keyword) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                //查询Disctricts
                DistrictSearch districtSearch = new DistrictSearch(getApplicationContext());
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                districtSearchQuery.setKeywords(keyword);
                districtSearchQuery.setShowBoundary(false);
                districtSearch.setQuery(districtSearchQuery);
                try {
                    DistrictResult districtResult = districtSearch.searchDistrict();
                    ArrayList<DistrictItem> districtItems = new ArrayList<>(districtResult.getDistrict().get(0).getSubDistrict());
                    if (districtItems != null && districtItems.size() != 0) {
                        mNowDisctricts = new ArrayList<>();
                        for (DistrictItem item : districtItems) {
                            mNowDisctricts.add(item.getName());
                        }
                    } else {
                        // An exception skips this branch, so a failed search leaves needDisctrict
                        // as it was.
                        needDisctrict = false;
                    }

                } catch (Exception e) {

                }
                EventBus.getDefault().post(aMapQueryData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryDone(AMapQueryData data) {
        if (!needDisctrict) {
            // INVISIBLE keeps the view's space in the layout. The view is shown again when a new
            // province or city is picked.
            tv_district.setVisibility(View.INVISIBLE);  //隐藏
        }

        // At the province step nothing opens, so the searches started by showInfo while the level
        // is still the province step do not pop up the dialog.
        if (currentLevel == LEVEL_PROVINCE) {

        } else if (currentLevel == LEVEL_CITY) {
            showCityChooseDialog();
        } else {
            showCityChooseDialog();
        }
    }
}
