package com.bratetix.onetwo.alipay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.bratetix.onetwo.application.base.TransActivity;

import org.greenrobot.eventbus.EventBus;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

/**
 * Pays one order with Alipay. The caller passes the order the server made for it (extras price,
 * orderid, body, notifyurl, partner, private, seller); the order is signed with the merchant key
 * and handed to Alipay off the main thread. When Alipay answers, AliPayData is posted and the
 * screen closes. The screen is translucent and shows nothing of its own.
 */
public class AliPayActivity extends TransActivity {
    /**
     * resultStatus of a paid order.
     */
    private static final String PAY_SUCCESS = "9000";

    private String price;
    private String orderid;
    private String body;
    private String notifyurl;
    private String partner;
    private String privateKey;
    private String seller;

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        price = intent.getStringExtra("price");
        orderid = intent.getStringExtra("orderid");
        body = intent.getStringExtra("body");
        notifyurl = intent.getStringExtra("notifyurl");
        partner = intent.getStringExtra("partner");
        privateKey = intent.getStringExtra("private");
        seller = intent.getStringExtra("seller");
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pay();
    }

    private void pay() {
        String orderInfo = getOrderInfo();
        String sign = sign(orderInfo);
        // An order the key cannot sign still goes to Alipay, which refuses it.
        final String payInfo = sign == null ? orderInfo
                : orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
        // payV2 blocks until the Alipay screen closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(AliPayActivity.this).payV2(payInfo, true);
                AliPayData data = new AliPayData();
                data.success = PAY_SUCCESS.equals(result.get("resultStatus"));
                EventBus.getDefault().post(data);
                finish();
            }
        }).start();
    }

    /**
     * The order in Alipay's mobile pay form: key="value" pairs joined by '&'.
     */
    private String getOrderInfo() {
        return "partner=\"" + partner + "\""
                + "&seller_id=\"" + seller + "\""
                + "&out_trade_no=\"" + orderid + "\""
                + "&subject=\"" + body + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + price + "\""
                + "&notify_url=\"" + notifyurl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\""
                + "&return_url=\"m.alipay.com\"";
    }

    /**
     * SHA1withRSA signature of the order with the merchant's PKCS#8 key (Base64), Base64 and URL
     * encoded; null when the key cannot sign.
     */
    private String sign(String content) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
