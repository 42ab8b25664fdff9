/*
 * Lets the user pick one of two fixed amounts and pay it by WeChat or Alipay. Tapping a pay image
 * stores the amount in payRMB and shows a payment-type dialog, which is built once and reused. The
 * dialog's choice starts wxPay or aliPay, which read payRMB at that moment. Each posts a charge
 * request to the server and, on a JSON reply with code "200", hands the returned order fields to
 * the WeChat SDK or to AliPayActivity. Every exit through finish() reports RESULT_OK to the
 * fragment that launched it via startFromResult.
 */
package com.bratetix.onetwo.module.personal.wawa.jump;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.TransActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import lib.okhttp.simple.RequestParam;
import lib.okhttp.simple.HttpCallback;

public class FaHuoJumActivity extends TransActivity {

    private ImageView iv_pay1;
    private ImageView iv_pay2;
    private ImageView iv_close;
    private PayTypeDialog payTypeDialog;
    /**
     * Amount as a string, "1" or "2" after a tap; it stays null until one of the pay images is
     * pressed.
     */
    private String payRMB;
    /**
     * Created and registered on the first WeChat payment and reused for later ones.
     */
    private IWXAPI WXApi;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fahuojump);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void finish() {
        // Setting the result before super.finish() means the close button and any other route
        // through finish() return RESULT_OK, so the caller cannot tell a payment from a plain
        // close by result code.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_pay1 = (ImageView) findViewById(R.id.iv_pay1);
        iv_pay2 = (ImageView) findViewById(R.id.iv_pay2);
        iv_close = (ImageView) findViewById(R.id.iv_close);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_pay1.setOnClickListener(this);
        iv_pay2.setOnClickListener(this);
        iv_close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_pay1:
                // The amount is stored before the dialog opens, so the later payment callback uses
                // the last image tapped.
                payRMB = "1";
                showPayDialog();
                break;
            case R.id.iv_pay2:
                payRMB = "2";
                showPayDialog();
                break;
            case R.id.iv_close:
                finish();
                break;
        }
    }

    private void showPayDialog() {
        // The listener is attached only on creation; later calls just show the same dialog again.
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
        if (WXApi == null) {
            // The same app id string is used for creating the API object and for registering the
            // app.
            WXApi = WXAPIFactory.createWXAPI(this,
                    "YOUR_WECHAT_APP_ID");
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);//支付金额
        param.put("par1", "wx");//支付方式 wx
        param.put("par2", "android");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge?", param,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            WxPayResponse wxresponse = new Gson().fromJson(response,
                                    WxPayResponse.class);
                            // A null code throws here and lands in the catch, which shows the JSON
                            // parse error instead of the server message.
                            if (wxresponse.getApi_code().equals("200")) {

                                PayReq request = new PayReq();
                                request.appId = wxresponse.appid;
                                request.partnerId = wxresponse.partnerid;
                                request.prepayId = wxresponse.prepayid;
                                request.nonceStr = wxresponse.noncestr;
                                request.timeStamp = wxresponse.timestamp;
                                request.packageValue = wxresponse.packageValue;
                                request.sign = wxresponse.sign;
                                // Only the request is sent here; the payment outcome is not
                                // handled in this activity.
                                WXApi.sendReq(request);

                            } else {
                                showToastShort(wxresponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources()
                                    .getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    private void wxH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // The extra value joins user number and amount with an underscore, e.g. user 42 paying 1
        // gives "42_1".
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "weixin");
        param.put("amount", payRMB);

        ArrayList<RequestParam.ParamKV> paramList = param.getParams();
        String data = "";

        // Builds key=value pairs joined by &, with none before the first; if getParams keeps
        // insertion order, the four pairs read extra=42_1&from=android&type=weixin&amount=1.
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV paramKV = paramList.get(i);
            if (i == 0) {
                data = data + paramKV.getKey() + "=" + paramKV.getValue();
            } else {
                data = data + "&" + paramKV.getKey() + "=" + paramKV.getValue();
            }
        }


        Intent intent = new Intent();
        // The payment is then handled by the hosted page opened in WebActivity, not by a native
        // SDK.
        String url = ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + data;
        intent.putExtra("url", url);
        WebActivity.startFrom(this, intent);
    }

    private void aliPay() {

        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        param.put("par1", "zfb");
        param.put("par2", "android");
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge?", param,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            AliPayResponse alresponse = new Gson().fromJson(response,
                                    AliPayResponse.class);
                            // Same success rule as the WeChat path: only code "200" leads to the
                            // payment screen, and any other code shows the server message.
                            if (alresponse.getApi_code().equals("200")) {
                                // AliPayActivity receives the order details from the reply as
                                // extras, along with the amount still held in payRMB.
                                Intent aliintent = new Intent(FaHuoJumActivity.this,
                                        AliPayActivity.class);
                                aliintent.putExtra("price", payRMB);//支付金额
                                aliintent.putExtra("orderid", alresponse.orderid);//订单号
                                aliintent.putExtra("body", alresponse.info_order);//支付描述
                                aliintent.putExtra("notifyurl", alresponse.notify_url);//回调地址
                                aliintent.putExtra("partner", alresponse.partner);
                                aliintent.putExtra("private", alresponse.private_key);//支付私钥
                                aliintent.putExtra("seller", alresponse.seller_email);//支付邮箱
                                startActivity(aliintent);

                            } else {
                                showToastShort(alresponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                            }
                        } catch (Exception e) {
                            // Both malformed JSON and a missing code field end up here.
                            showToastShort(getResources()
                                    .getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    private void aliH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        // Same query building as the WeChat web flow, differing only in type=alipay.
        param.put("type", "alipay");
        param.put("amount", payRMB);

        ArrayList<RequestParam.ParamKV> paramList = param.getParams();
        String data = "";

        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV paramKV = paramList.get(i);
            if (i == 0) {
                data = data + paramKV.getKey() + "=" + paramKV.getValue();
            } else {
                data = data + "&" + paramKV.getKey() + "=" + paramKV.getValue();
            }
        }


        Intent intent = new Intent();
        String url = ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + data;
        intent.putExtra("url", url);
        WebActivity.startFrom(this, intent);
    }

    public static void startFromResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), FaHuoJumActivity.class);
        // Request code 18 is what the fragment's onActivityResult must match; the result comes
        // back as RESULT_OK whenever this activity closes through finish().
        fragment.startActivityForResult(intent, 18);
    }
}
