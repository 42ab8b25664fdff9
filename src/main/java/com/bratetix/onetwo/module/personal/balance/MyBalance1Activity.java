/*
 * Recharge screen where the user picks a preset amount from a three-column grid or types a custom
 * amount, sees the matching currency count at RATE units per unit of money, and is sent to a
 * WeChat or Alipay H5 payment page inside a WebActivity. Which amount is chosen lives in the
 * Balance list: tapping a cell selects only that preset and clears the text field, while typing
 * clears every preset selection. checkPay therefore uses the selected preset if there is one, and
 * the typed text otherwise. The activity registers with EventBus before the base onCreate runs and
 * unregisters in onDestroy, and onUserInfoChange redraws the balance. RATE is settled from
 * AppConfig before initList builds the presets, because each Balance computes its currency count
 * when it is constructed.
 */
package com.bratetix.onetwo.module.personal.balance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.llpay.MobileSecurePayer;
import com.bratetix.onetwo.llpay.PayOrder;
import com.bratetix.onetwo.module.personal.record.BalanceRecordActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.LLPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DisplayUtils;
import lib.util.NumberUtil;
import lib.util.PhoneUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBalance1Activity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_chargebalance;//充值货币名称
    private TextView tv_bill;//帐单
    private MyRecyclerView rv_list;//余额列表
    private TextView tv_confirm;//确定
    private TextView tv_kefu;//客服
    private EditText et_rmb;//输入的人民币
    private TextView input_shell;//输入金额对应的币数
    private TextView tv_balance;//余额

    /**
     * Created on the first wxPay call and reused after that.
     */
    private IWXAPI WXApi;

    /**
     * The six preset amounts shared by the adapter, the text watcher, the cell click listener and
     * checkPay. At most one preset is selected at a time.
     */
    private ArrayList<Balance> mBalances;
    /**
     * Prefix string put in front of the money amount in each grid cell.
     */
    private String RMB_BEFORE;
    /**
     * One third of the screen width in pixels, used as the cell width; the height is 0.8 of it.
     * For example, a 1080 px wide screen gives 360 × 288 cells.
     */
    private int mItemSize;
    /**
     * Currency units per unit of money. It defaults to 10 and is replaced by
     * AppConfig.chongzhi_bili when that value is nonzero; at 10, a 30 preset shows 300.
     */
    private double RATE = 10;
    /**
     * Listeners cached by adapter position, so rebinding a cell reuses the same listener instead
     * of allocating a new one. The map is created lazily in addItemListener.
     */
    private HashMap<Integer, BalanceClickListener> mBalanceClickListeners;
    /**
     * Text colour for every label of the selected cell. tColorNo is for the money text of
     * unselected cells; tColorNo1 is for their count and name labels.
     */
    private int tColorOn;
    private int tColorNo;
    private int tColorNo1;
    private BalanceAdapter mAdapter;

    /**
     * LL_PAY is also the message code that mLLHandler expects. PAY_WX shares its value 0, so the
     * initial mPayMode already compares equal to PAY_WX in checkPay.
     */
    private static final int LL_PAY = 0;
    private static final int PAY_ALI = 1;
    private static final int PAY_WX = 0;
    private int mPayMode = LL_PAY;
    /**
     * Amount string fixed by checkPay just before a payment method runs. The payment methods and
     * their async callbacks read it from here.
     */
    private String payRMB;
    private LinearLayout wxLL;
    private LinearLayout aliLL;

    /**
     * Reuses the caller's intent, keeping its extras and only retargeting the class; a null intent
     * gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyBalance1Activity.class);
        } else {
            intent.setClass(context, MyBalance1Activity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mybalance1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate lets a UserInfo event posted during the base setup
        // reach onUserInfoChange already. onDestroy undoes the registration.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        mItemSize = DisplayUtils.getDisplayMetrics(this).widthPixels / 3;
        RMB_BEFORE = getResources().getString(R.string.Balance_txt_5);
        tColorOn = getResources().getColor(R.color.balance_txt_on);
        tColorNo = getResources().getColor(R.color.common_txt_0);
        tColorNo1 = getResources().getColor(R.color.common_txt_2);
        // With no config, or a rate of 0, the default RATE of 10 stays, so the counts are never
        // multiplied by zero.
        AppConfig config = App.getApp().getAppConfig();
        if (config != null) {
            double rate = config.chongzhi_bili;
            if (rate != 0) {
                RATE = rate;
            }
        }
        // This must run after RATE is final, because Balance(rmb) computes its count once at
        // construction. selectWxPay then makes WeChat the highlighted default.
        initList();
        showBalance();
        selectWxPay();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_chargebalance = (TextView) findViewById(R.id.tv_chargebalance);
        tv_bill = (TextView) findViewById(R.id.tv_bill);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_kefu = (TextView) findViewById(R.id.tv_kefu);

        et_rmb = findViewById(R.id.et_rmb);
        input_shell = findViewById(R.id.input_shell);
        tv_balance = findViewById(R.id.tv_balance);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        aliLL = (LinearLayout) findViewById(R.id.aliLL);
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_chargebalance.setText(App.getApp().getAppConfig().balance_name + "：");
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        tv_bill.setOnClickListener(this);
        tv_kefu.setOnClickListener(this);
        aliLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        et_rmb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // An empty field only clears the count label and keeps the preset selection, which
            // BalanceClickListener relies on when it clears the text. Otherwise the text is parsed
            // as a whole number and the count is shown without decimals, e.g. 25 at RATE 10 shows
            // 250. Every preset is then deselected so checkPay falls back to the typed amount.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_rmb.getText().toString())) {
                    input_shell.setText("");
                } else {
                    long rmb = Long.parseLong(et_rmb.getText().toString());
                    input_shell.setText(NumberUtil.format(rmb * RATE, "0"));
                    for (Balance balance : mBalances) {
                        balance.setSelected(false);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_confirm:
                checkPay();

                break;
            case R.id.tv_bill:
                BalanceRecordActivity.startFrom(this, 0);
                break;
            case R.id.tv_kefu:
                PhoneUtil.dial(this, App.getApp().getAppConfig().kefu_phone_number);
                break;
            case R.id.wxLL:
                selectWxPay();
                break;
            case R.id.aliLL:
                selectAliPay();
                break;
        }
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached cell listeners, which hold references to Balance items of this
        // activity.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Six presets from 10 to 1000 are laid out three per row, giving two rows. The first preset
     * starts selected, so confirming without input pays 10.
     */
    private void initList() {
        mBalances = new ArrayList<>();
        mBalances.add(new Balance(10));
        mBalances.add(new Balance(30));
        mBalances.add(new Balance(100));
        mBalances.add(new Balance(300));
        mBalances.add(new Balance(500));
        mBalances.add(new Balance(1000));
        mBalances.get(0).setSelected(true);
        mAdapter = new BalanceAdapter(this, mBalances);
        rv_list.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3));
        rv_list.setAdapter(mAdapter);


    }

    /**
     * Shows the balance string straight from the app's current user info. A user must already be
     * logged in.
     */
    private void showBalance() {
        UserInfo userInfo = App.getApp().getUserInfo();
        tv_balance.setText(userInfo.balance);
    }

    //刷新页面，查看余额是否有变化
    @Override
    protected void onResume() {
        super.onResume();
        getSelfUserInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo userInfo) {
        showBalance();
    }

    /**
     * Sets the mode checkPay dispatches on and highlights the WeChat row. selectAliPay mirrors
     * this for Alipay.
     */
    private void selectWxPay() {
        mPayMode = PAY_WX;
        wxLL.setBackgroundColor(getResources().getColor(R.color.balance_txt_on));
        aliLL.setBackgroundColor(Color.WHITE);
    }

    private void selectAliPay() {
        mPayMode = PAY_ALI;
        wxLL.setBackgroundColor(Color.WHITE);
        aliLL.setBackgroundColor(getResources().getColor(R.color.balance_txt_on));
    }

    /**
     * A selected preset takes priority over the text field. Only when no preset is selected is the
     * typed amount checked: empty text shows a toast, and so does anything at or above 500000
     * (499999 passes, 500000 does not). BigInteger lets digit strings longer than a long still
     * compare.
     */
    private void checkPay() {
        Balance balance = null;
        for (Balance balance1 : mBalances) {
            if (balance1.isSelected()) {
                balance = balance1;
                break;
            }
        }

        if (balance == null) {
            payRMB = et_rmb.getText().toString().trim();
            if (TextUtils.isEmpty(payRMB)) {
                showToastShort(getResources().getString(R.string.Balance_txt_1));
                return;
            } else if (new BigInteger(payRMB).compareTo(BigInteger.valueOf(500000)) >= 0) {
                showToastShort(getResources().getString(R.string.Balance_txt_2));
                return;
            }
        } else {
            // String.valueOf on a double gives e.g. "10.0" for the 10 preset, while typed amounts
            // keep their plain digits such as "25".
            payRMB = String.valueOf(balance.getRmb());
        }

        // Only the H5 page flows are reached from here; the mode chooses between WeChat and
        // Alipay.
        if (mPayMode == PAY_WX) {//使用微信支付
            wxH5Pay();
        } else if (mPayMode == PAY_ALI) {//使用支付宝支付
            aliH5Pay();
        }
    }

    /**
     * The cached listener keeps the Balance from the first bind at that position. mBalances is
     * filled only in initList, so the position-to-item match holds.
     */
    private BalanceClickListener addItemListener(int position, Balance balance) {
        if (mBalanceClickListeners == null) {
            mBalanceClickListeners = new HashMap<>();
        }
        BalanceClickListener listener = mBalanceClickListeners.get(position);
        if (listener == null) {
            listener = new BalanceClickListener(balance);
            mBalanceClickListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mBalanceClickListeners != null) {
            mBalanceClickListeners.clear();
        }
    }

    private class BalanceClickListener implements View.OnClickListener {

        private Balance balance;

        public BalanceClickListener(Balance balance) {
            this.balance = balance;
        }

        /**
         * Deselects every preset, then selects this one, so at most one stays selected.
         */
        @Override
        public void onClick(View v) {
            for (Balance balance1 : mBalances) {
                balance1.setSelected(false);
            }
            balance.setSelected(true);
            mAdapter.notifyDataSetChanged();
            // Clearing the text fires the watcher's empty branch, which blanks the count label.
            // The count is therefore written after this line, or it would be wiped.
            et_rmb.setText("");
            input_shell.setText(NumberUtil.format(balance.getRmb() * RATE, "0"));
        }
    }

    private class BalanceAdapter extends BaseAdapter {

        public BalanceAdapter(Context context, ArrayList<Balance> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_blance_grid, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new BalanceViewHolder(itemView);
        }

        /**
         * Cell size is reapplied on every bind from mItemSize, since the inflated layout's own
         * size is overridden here.
         */
        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            BalanceViewHolder holder = (BalanceViewHolder) viewHolder;
            holder.itemView.getLayoutParams().width = mItemSize;
            holder.itemView.getLayoutParams().height = (int) (mItemSize * 0.8f);

            holder.nameText.setText(App.getApp().getAppConfig().balance_name);
            Balance balance = (Balance) getItem(position);
            // Selected cells use tColorOn for all three labels; unselected ones split between
            // tColorNo and tColorNo1.
            if (balance.isSelected()) {
                holder.rmbText.setTextColor(tColorOn);
                holder.shellText.setTextColor(tColorOn);
                holder.nameText.setTextColor(tColorOn);
            } else {
                holder.rmbText.setTextColor(tColorNo);
                holder.shellText.setTextColor(tColorNo1);
                holder.nameText.setTextColor(tColorNo1);
            }
            double shell = balance.getShell();
            double rmb = balance.getRmb();
            holder.shellText.setText(NumberUtil.format(shell, "0"));

            holder.rmbText.setText(RMB_BEFORE + NumberUtil.format(rmb, "0"));

            holder.itemView.setOnClickListener(addItemListener(position, balance));
        }
    }

    private class BalanceViewHolder extends RecyclerView.ViewHolder {
        public TextView shellText;
        public TextView rmbText;
        public TextView nameText;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            shellText = (TextView) itemView.findViewById(R.id.tv_shell);
            rmbText = (TextView) itemView.findViewById(R.id.tv_rmb);
            nameText = (TextView) itemView.findViewById(R.id.tv_balancename);
        }
    }

    /**
     * Holds one preset, keeping money and count in step through the setters: setRmb multiplies by
     * RATE and setShell divides. For example, 300 gives 3000 at RATE 10. Values are fixed when
     * set, so a later RATE change would not update them.
     */
    private class Balance implements Serializable {
        private double shell;
        private double rmb;
        private boolean selected;

        /**
         * Leaves money, count and selection at zero/false.
         */
        public Balance() {
        }

        public Balance(double rmb) {
            setRmb(rmb);
        }

        public double getShell() {
            return shell;
        }

        public void setShell(long shell) {
            this.shell = shell;
            this.rmb = shell / RATE;
        }

        public double getRmb() {
            return rmb;
        }

        public void setRmb(double rmb) {
            this.rmb = rmb;
            this.shell = rmb * RATE;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

    /**
     * Creates the WeChat API once, then posts the amount to the charge endpoint. An api_code of
     * "200" turns the response fields into a PayReq sent to WeChat; any other code shows the
     * server's message or a default tip. The catch also covers a null or malformed response,
     * showing the parse-error toast.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    WxPayResponse response = new Gson().fromJson(s, WxPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = response.appid;
                        request.partnerId = response.partnerid;
                        request.prepayId = response.prepayid;
                        request.nonceStr = response.noncestr;
                        request.timeStamp = response.timestamp;
                        request.packageValue = response.packageValue;
                        request.sign = response.sign;
                        WXApi.sendReq(request);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    //使用h5支付
    private void wxH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Joins the user number and amount with an underscore, e.g. 123_25.
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "weixin");
        param.put("amount", payRMB);

        ArrayList<RequestParam.ParamKV> allParams = param.getParams();
        String param1 = "";
        for (int i = 0; i < allParams.size(); i++) {
            RequestParam.ParamKV p = allParams.get(i);
            if (i == 0) {
                param1 += p.getKey() + "=" + p.getValue();
            } else {
                param1 += "&" + p.getKey() + "=" + p.getValue();
            }
        }


        Intent intent=new Intent();
        intent.putExtra("url",ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + param1);
        WebActivity.startFrom(this,intent);

    }

    /**
     * Posts the amount to the Alipay charge endpoint. On api_code "200" it forwards the order
     * details, keys and amount to AliPayActivity as intent extras; other codes show the server
     * message, and parse failures show the parse-error toast.
     */
    private void aliPay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    AliPayResponse response = new Gson().fromJson(s, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        Intent intent = new Intent(MyBalance1Activity.this, AliPayActivity.class);
                        intent.putExtra("price", payRMB);
                        intent.putExtra("orderid", response.orderid);
                        intent.putExtra("body", response.info_order);
                        intent.putExtra("notifyurl", response.notify_url);
                        intent.putExtra("partner", response.partner);
                        intent.putExtra("private", response.private_key);
                        intent.putExtra("seller", response.seller_email);
                        MyBalance1Activity.this.startActivity(intent);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Same flow as wxH5Pay; only type=alipay differs, and it opens the same h5pay URL.
     */
    private void aliH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "alipay");
        param.put("amount", payRMB);


        ArrayList<RequestParam.ParamKV> allParams = param.getParams();
        String param1 = "";
        for (int i = 0; i < allParams.size(); i++) {
            RequestParam.ParamKV p = allParams.get(i);
            if (i == 0) {
                param1 += p.getKey() + "=" + p.getValue();
            } else {
                param1 += "&" + p.getKey() + "=" + p.getValue();
            }
        }


        Intent intent=new Intent();
        intent.putExtra("url",ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + param1);
        WebActivity.startFrom(this,intent);
    }

    /**
     * Posts the amount to the LL charge endpoint. On "200" it copies the returned order fields
     * into a PayOrder and serialises it to JSON for MobileSecurePayer.payPlain. The result comes
     * back to mLLHandler tagged with the LL_PAY code.
     */
    private void llPay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/ll/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    LLPayResponse response = gson.fromJson(s, LLPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayOrder order = new PayOrder();
                        order.setApp_request(response.getApp_request());
                        order.setBusi_partner(response.getBusi_partner());
                        order.setDt_order(response.getDt_order());
                        order.setNo_order(response.getNo_order());
                        order.setInfo_order(response.getInfo_order());
                        order.setName_goods(response.getName_goods());
                        order.setNotify_url(response.getNotify_url());
                        order.setSign_type(response.getSign_type());
                        order.setValid_order(response.getValid_order());
                        order.setUser_id(response.getUser_id());
                        order.setMoney_order(response.getMoney_order());
                        order.setRisk_item(response.getRisk_item());
                        order.setOid_partner(response.getOid_partner());
                        order.setSign(response.getSign());
                        String req = gson.toJson(order);
                        // The activity's mLLHandler and LL_PAY are passed so the payer's result
                        // message lands in the case handled below.
                        new MobileSecurePayer().payPlain(req, mLLHandler, LL_PAY, MyBalance1Activity.this, false);

                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Created with the thread the activity is built on, so results are handled there. msg.obj is
     * expected to be a JSON string with ret_code and ret_msg.
     */
    private Handler mLLHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case LL_PAY:
                    String strRet = (String) msg.obj;
                    try {
                        // 解析
                        JSONObject objContent = new JSONObject(strRet);
                        String ret_code = objContent.optString("ret_code");
                        String ret_msg = objContent.optString("ret_msg");
                        // A ret_code of "0000" shows the success toast with the code.
                        if ("0000".equals(ret_code)) {// 支付成功

                            showToastShort("支付成功，交易状态码：" + ret_code);

                        } else if ("2008".equals(ret_code)) {
                            String result_pay = objContent
                                    .optString("result_pay");
                            if ("PROCESSING".equalsIgnoreCase(result_pay)) {
                                showToastShort(ret_msg + "交易状态码：" + ret_code);
                            }
                        } else {
                            showToastShort(ret_msg + "交易状态码：" + ret_code);
                        }

                    } catch (JSONException e) {
                        showToastShort("交易失败");
                    }
                    break;


            }
        }

    };
}
