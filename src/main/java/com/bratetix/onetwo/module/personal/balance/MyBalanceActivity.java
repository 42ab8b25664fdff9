/*
 * Runs a recharge screen where the user either taps one of four preset yuan amounts or types a
 * custom amount, sees the equivalent shells at a configurable rate, and then starts a payment.
 * afterOnCreate reads the rate from the app config, builds the preset list and shows the cached
 * balance. Each resume calls getSelfUserInfo, and an EventBus subscription redraws the balance
 * when a UserInfo event arrives. A preset selection and the typed amount exclude each other:
 * typing clears every selection, and tapping a row clears the field. checkPay sets payRMB from
 * whichever one is active, and the pay-type dialog then sends it to a web payment page built from
 * query parameters.
 */
package com.bratetix.onetwo.module.personal.balance;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.NumberUtil;
import lib.util.PhoneUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBalanceActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_chargebalance;
    private TextView tv_bill;// 账单记录
    private MyRecyclerView rv_list;
    private IWXAPI WXApi;

    private TextView tv_confirm;
    private TextView tv_kefu;// 客服
    private EditText et_rmb;
    private TextView input_shell;
    private TextView tv_balance;

    /**
     * Yuan amount as a string, written by checkPay before the dialog opens and read by each pay
     * method. For a preset it comes from String.valueOf(double), so 30 becomes "30.0"; a typed
     * amount keeps the trimmed digits, such as "30".
     */
    private String payRMB;

    private PayTypeDialog payTypeDialog;

    private String RMB_BEFORE; // 人民币前缀

    /**
     * Shells per yuan. afterOnCreate replaces it before initList runs, because each Balance
     * computes its shell value once, at construction.
     */
    private double RATE = 10; // 默认1人民币兑换10贝壳，后台配置了比例时使用后台的值

    private ArrayList<Balance> mBalances;
    private BalanceAdapter mAdapter;

    /**
     * Click listeners keyed by adapter position, so rebinding a row reuses the same object;
     * onDestroy empties the map.
     */
    private HashMap<Integer, BalanceClickListener> mBalanceClickListeners;

    /**
     * A caller's intent is retargeted so its extras are kept; a null intent is replaced by a new
     * one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyBalanceActivity.class);
        } else {
            intent.setClass(context, MyBalanceActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mybalance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subscription is made before super.onCreate and is removed again in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // Prefix placed before each row's yuan text in bindItem.
        RMB_BEFORE = getResources().getString(R.string.Balance_txt_5);

        AppConfig appConfig = App.getApp().getAppConfig();
        if (appConfig != null) {

            // A configured rate of 0 counts as unset, so the default of 10 stays; this also keeps
            // setShell from dividing by zero.
            double rate = appConfig.chongzhi_bili;
            if (rate != 0){
                RATE = rate;
            }
        }
        // initList has to follow the rate lookup; otherwise the presets would hold shell values
        // computed at the default rate.
        initList();
        showBalance();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        tv_chargebalance = findViewById(R.id.tv_chargebalance);
        tv_bill = findViewById(R.id.tv_bill);
        rv_list = findViewById(R.id.rv_list);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_kefu = findViewById(R.id.tv_kefu);
        et_rmb = findViewById(R.id.et_rmb);
        input_shell = findViewById(R.id.input_shell);
        tv_balance = findViewById(R.id.tv_balance);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The label is the configured balance name followed by a full-width colon.
        tv_chargebalance.setText(App.getApp().getAppConfig().balance_name + "：");
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        tv_bill.setOnClickListener(this);
        tv_kefu.setOnClickListener(this);

        et_rmb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field clears the shell preview and leaves any preset selection as it
                // is.
                if (TextUtils.isEmpty(et_rmb.getText().toString())) {
                    input_shell.setText("");
                } else {
                    // The preview is amount times RATE: "25" at rate 10 shows 250, formatted with
                    // the pattern "0".
                    long money = Long.parseLong(et_rmb.getText().toString());
                    input_shell.setText(NumberUtil.format(money * RATE, "0"));

                    // Typing deselects every preset, so checkPay falls back to the typed amount.
                    for (Balance info : mBalances) {
                        info.setSelected(false);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_confirm:
                checkPay();
                break;
            case R.id.tv_bill:
                BalanceRecordActivity.startFrom(MyBalanceActivity.this, 0);
                break;
            case R.id.tv_kefu:
                // Dials the support number taken from the app config.
                PhoneUtil.dial(this,App.getApp().getAppConfig().kefu_phone_number);
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mBalances = new ArrayList<>();
        // Presets in yuan. At the default rate they show 30, 300, 3000 and 30000 shells.
        mBalances.add(new Balance(3));
        mBalances.add(new Balance(30));
        mBalances.add(new Balance(300));
        mBalances.add(new Balance(3000));

        mAdapter = new BalanceAdapter(this, mBalances);
        rv_list.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    private void showBalance() {
        UserInfo userInfo = App.getApp().getUserInfo();
        // Reads the balance text from the user info cached in App, not from any event payload.
        tv_balance.setText(userInfo.balance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getSelfUserInfo runs on every return to the foreground. onUserInfoChange then redraws
        // the balance whenever a UserInfo event is posted.
        getSelfUserInfo();
    }

    /**
     * Delivered on the main thread, so it may touch tv_balance; it ignores the event object and
     * rereads App's user info.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        showBalance();
    }


    /**
     * The first selected preset wins. Only with no selection does the typed field count, and that
     * path rejects an empty field and any amount of 500000 yuan or more.
     */
    private void checkPay() {
        Balance balance = null;
        for (Balance item : mBalances) {
            if (item.isSelected()) {
                balance = item;
                break;
            }
        }
        if (balance == null) {
            payRMB = et_rmb.getText().toString().trim();
            if (TextUtils.isEmpty(payRMB)) {
                showToastShort(getResources().getString(R.string.Balance_txt_1));
                return;
            }
            long rmb = Long.parseLong(payRMB);
            // The bound is exclusive: 499999 passes and 500000 shows the limit message.
            if (rmb >= 500000) {
                showToastShort(getResources().getString(R.string.Balance_txt_2));
                return;
            }
        } else {
            payRMB = String.valueOf(balance.getRmb());
        }
        showPayDialog();


    }

    /**
     * 支付选择
     */
    private void showPayDialog() {
        // The dialog and its listener are created once; later confirms reopen the same dialog.
        // WeChat goes to wxH5Pay and Alipay to aliH5Pay.
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.PayTypeListener() {
                @Override
                public void onWechatPay() {
                    wxH5Pay();
                }

                @Override
                public void onAlipay() {
                    aliH5Pay();

                }
            });
        }
        payTypeDialog.show();

    }

    /**
     * Returns the listener cached for this position, creating it on the first bind. The Balance
     * captured at that first bind stays attached to the position for every later bind.
     */
    private BalanceClickListener addItemListener(int position, Balance balance) {
        if (mBalanceClickListeners == null) {
            mBalanceClickListeners = new HashMap<>();
        }
        BalanceClickListener clickListener = mBalanceClickListeners.get(position);
        if (clickListener == null) {
            clickListener = new BalanceClickListener(balance);
            mBalanceClickListeners.put(position, clickListener);
        }
        return clickListener;
    }

    private void clearItemListener() {
        if (mBalanceClickListeners != null) {
            mBalanceClickListeners.clear();
        }
    }

    /**
     * Holds a yuan amount and its shell value, kept consistent through RATE by whichever setter
     * runs last. At rate 10, setRmb(30) gives 300 shells and setShell(250) gives 25.0 yuan.
     */
    private class Balance implements Serializable {
        private double shell;
        private double rmb;
        private boolean selected;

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
            rmb = shell / RATE;
        }

        public double getRmb() {
            return rmb;
        }

        public void setRmb(double rmb) {
            this.rmb = rmb;
            shell = rmb * RATE;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Binds each Balance row, showing a check mark when it is selected along with its shell and
     * yuan text, and attaches the position's cached click listener.
     */
    private class BalanceAdapter extends BaseAdapter {

        public BalanceAdapter(Context context, ArrayList<Balance> mDatas) {
            super(context, mDatas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_blance_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        protected BalanceViewHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new BalanceViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BalanceViewHolder) holder, position);
        }

        protected void bindItem(BalanceViewHolder holder, int position) {
            Balance item = (Balance) getItem(position);

            // INVISIBLE rather than GONE keeps the icon's space, so a row does not shift when
            // selection changes.
            if (item.isSelected()) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }

            double shell = item.getShell();
            double rmb = item.getRmb();
            // Both numbers go through NumberUtil.format with the pattern "0", the same pattern the
            // typed-amount preview uses.
            holder.shellText.setText(NumberUtil.format(shell, "0"));
            holder.rmbText.setText(RMB_BEFORE + NumberUtil.format(rmb, "0"));

            // Rows are redrawn on every notifyDataSetChanged, but the listener for a given
            // position is created only once.
            holder.itemView.setOnClickListener(addItemListener(position, item));
        }
    }

    /**
     * Caches the shell text, yuan text and check icon of an item_blance_list row.
     */
    private class BalanceViewHolder extends RecyclerView.ViewHolder {
        public TextView shellText;
        public TextView rmbText;
        public ImageView checkIcon;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            shellText = itemView.findViewById(R.id.tv_shell);
            rmbText = itemView.findViewById(R.id.tv_rmb);
            checkIcon = itemView.findViewById(R.id.iv_gou);
        }
    }


    /**
     * Creates and registers the WeChat API object on first use, then posts the amount. An api_code
     * of "200" copies the response's signed fields into a PayReq and sends it. Any other code
     * shows the server message, with Balance_tip_1 as the fallback. A parse failure, or a null
     * code that makes equals throw, ends in the JSON-parse toast.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(t, WxPayResponse.class);
                    String code = response.getApi_code();
                    if (code.equals("200")) {
                        PayReq req = new PayReq();

                        req.appId = response.appid;
                        req.partnerId = response.partnerid;
                        req.prepayId = response.prepayid;
                        req.nonceStr = response.noncestr;
                        req.timeStamp = response.timestamp;
                        req.packageValue = response.packageValue;
                        req.sign = response.sign;

                        WXApi.sendReq(req);

                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });

    }

    // 拼接参数后在网页中完成微信支付
    private void wxH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        // Ties the payment to the user: the user number, an underscore, then payRMB, so an amount
        // of "30" ends the value with "_30".
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "weixin");
        actionParam.put("amount", payRMB);
        // Joins the pairs in the order getParams returns them, as key=value separated by "&", with
        // the values appended as they are.
        ArrayList<RequestParam.ParamKV> pams = actionParam.getParams();
        String paramStr = "";
        for (int i = 0; i < pams.size(); i++) {
            RequestParam.ParamKV kv = pams.get(i);
            // Only the first pair gets no leading "&", so the query never starts with a separator.
            if (i == 0) {
                paramStr = paramStr + kv.getKey() + "=" + kv.getValue();
            } else {
                paramStr = paramStr + "&" + kv.getKey() + "=" + kv.getValue();
            }
        }

        Intent intent = new Intent();
        // WebActivity receives the full payment URL through the "url" extra.
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + paramStr);
        WebActivity.startFrom(this, intent);
    }

    /**
     * Posts the amount and, on api_code "200", starts AliPayActivity with the order fields from
     * the response as extras. Error handling matches wxPay.
     */
    private void aliPay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(t, AliPayResponse.class);
                    String code = response.getApi_code();
                    if (code.equals("200")) {
                        Intent intent = new Intent(MyBalanceActivity.this, AliPayActivity.class);
                        intent.putExtra("price", payRMB);// 支付的价格
                        intent.putExtra("orderid", response.orderid);// 支付的id
                        intent.putExtra("body", response.info_order);// 支付的描述
                        intent.putExtra("notifyurl", response.notify_url);
                        intent.putExtra("partner", response.partner);
                        intent.putExtra("private", response.private_key);
                        intent.putExtra("seller", response.seller_email);
                        startActivity(intent);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });

    }

    // 拼接参数后在网页中完成支付宝支付
    private void aliH5Pay() {
        // Same query building as wxH5Pay; only the type value "alipay" differs.
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "alipay");
        actionParam.put("amount", payRMB);
        ArrayList<RequestParam.ParamKV> pams = actionParam.getParams();
        String paramStr = "";
        for (int i = 0; i < pams.size(); i++) {
            RequestParam.ParamKV kv = pams.get(i);
            if (i == 0) {
                paramStr = paramStr + kv.getKey() + "=" + kv.getValue();
            } else {
                paramStr = paramStr + "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + paramStr);
        WebActivity.startFrom(this, intent);

    }

    /**
     * Message code under which MobileSecurePayer reports its result to mLLHandler.
     */
    private static final int LL_PAY = 0;// 连连支付


    /**
     * Created with no explicit Looper, so it binds to the thread that builds the activity and
     * shows its toasts there. ret_code "0000" reports success. "2008" shows ret_msg only when
     * result_pay is PROCESSING and stays silent otherwise. Any other code shows ret_msg with the
     * code, and JSON that cannot be parsed shows the failure toast.
     */
    private Handler mLLHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LL_PAY:
                    String result = (String) msg.obj;
                    JSONObject resulJson;
                    try {
                        resulJson = new JSONObject(result);
                        String platresult = "";
                        String resultPayResult = resulJson.optString("ret_code"); // 交易状态码，0000为支付成功
                        String resultPayInfo = resulJson.optString("ret_msg");
                        if ("0000".equals(resultPayResult)) {
                            showToastShort("支付成功，交易状态码：" + resultPayResult);
                        } else if ("2008".equals(resultPayResult)) {
                            platresult = resulJson.optString("result_pay");
                            if ("PROCESSING".equalsIgnoreCase(platresult)) {
                                showToastShort(resultPayInfo + "交易状态码：" + resultPayResult);
                            }
                        }
                        // 错误信息
                        else {
                            showToastShort(resultPayInfo + "交易状态码：" + resultPayResult);
                        }
                    } catch (JSONException e) {
                        showToastShort("交易失败");
                    }
                    return;
            }
        }
    };

    /**
     * Posts the amount. On api_code "200" it copies the response's fourteen order fields into a
     * PayOrder, serialises that with Gson and hands it to MobileSecurePayer.payPlain. The result
     * comes back to mLLHandler under LL_PAY.
     */
    private void llPay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/ll/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    LLPayResponse llPayResponse = gson.fromJson(t, LLPayResponse.class);
                    String code = llPayResponse.getApi_code();
                    if (code.equals("200")) {
                        PayOrder order = new PayOrder();
                        order.setApp_request(llPayResponse.getApp_request());
                        order.setBusi_partner(llPayResponse.getBusi_partner());
                        order.setDt_order(llPayResponse.getDt_order());
                        order.setNo_order(llPayResponse.getNo_order());
                        order.setInfo_order(llPayResponse.getInfo_order());
                        order.setName_goods(llPayResponse.getName_goods());
                        order.setNotify_url(llPayResponse.getNotify_url());
                        order.setSign_type(llPayResponse.getSign_type());
                        order.setValid_order(llPayResponse.getValid_order());
                        order.setUser_id(llPayResponse.getUser_id());
                        order.setMoney_order(llPayResponse.getMoney_order());
                        order.setRisk_item(llPayResponse.getRisk_item());
                        order.setOid_partner(llPayResponse.getOid_partner());
                        order.setSign(llPayResponse.getSign());
                        String orderResult = gson.toJson(order);

                        MobileSecurePayer msp = new MobileSecurePayer();
                        msp.payPlain(orderResult, mLLHandler, LL_PAY, MyBalanceActivity.this, false);
                    } else {
                        showToastShort(llPayResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });


    }

    /**
     * Makes this row the only selection, redraws the list, then empties the typed amount.
     */
    private class BalanceClickListener implements View.OnClickListener {
        private Balance balance;

        public BalanceClickListener(Balance balance) {
            this.balance = balance;
        }

        @Override
        public void onClick(View view) {
            for (Balance info : mBalances) {
                info.setSelected(false);
            }
            balance.setSelected(true);
            mAdapter.notifyDataSetChanged();

            // Clearing the field triggers afterTextChanged with empty text, which only clears the
            // preview. The selection just made therefore survives.
            et_rmb.setText("");
        }
    }


}
