/*
 * Shows a screen for buying one of two guard tiers for a room host, lists the purchasable plans of
 * the chosen tier and starts the payment. afterOnCreate sets up the list and fetches both tiers in
 * a single request. When that request succeeds, an EventBus post brings control back to
 * onListChange, which shows the first tier. Tab clicks swap the tier, its header image, intro text
 * and plan list. Each plan cell click goes through a cached listener into select, which holds the
 * chosen plan. The open button either charges the in-app balance directly or, when useRMB is set,
 * opens a WeChat or Alipay dialog that builds an order on the server.
 */
package com.bratetix.onetwo.module.room.shouhu.kaitong;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.pojo.shop.ShouHuItem;
import com.bratetix.onetwo.pojo.shop.ShouHuListResponse;
import com.bratetix.onetwo.pojo.shop.ShouHuType;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.RequestParam;
import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KaiShouHuActivity extends BaseActivity {
    private ImageView iv_top;
    private MyRecyclerView rv_viplist;
    private ArrayList<ShouHuItem> mVips;
    private ShouHuAdapter mAdapter;

    private TextView tv_user;
    private TextView tv_kaitong;

    private TextView tv_price;
    private TextView tv_time;

    private RelativeLayout underline;
    private TextView tv_jianxi;
    private TextView tv_tianshi;

    private ImageView iv_back;
    private IWXAPI WXApi;
    private String mNickName;
    private String mUserid;
    private String mRoomNumber;

    /**
     * Click listeners cached by plan id, so rebinding a cell reuses one listener per id instead of
     * allocating a new one on each bind; created lazily and emptied in onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private int selectColor;
    private int normalColor;

    private Bitmap bitmapTianshi;
    private Bitmap bitmapJianxi;

    /**
     * Tier data for the first tab, filled from the list response; null until it arrives, and the
     * show methods return early while it is null.
     */
    private ShouHuType mJianxi;

    private ShouHuType mTianshi;

    /**
     * Plan id and price copied from the selected item just before the pay dialog opens; wxPay,
     * aliPay and the H5 builders read these rather than mSelectedItem.
     */
    private String paytype;
    private String payRMB;
    private PayTypeDialog payTypeDialog;
    /**
     * Chooses between a money payment and a balance purchase, and picks the unit label in
     * onInitViews; it starts false.
     */
    private boolean useRMB = false;
    /**
     * Tier key sent to the buy endpoint, set to the value of whichever tier tab was shown last.
     */
    private String guard;

    /**
     * Single event object posted after the list loads; its only role is to trigger onListChange.
     */
    private BuyShouHuListData buyShouHuListData = new BuyShouHuListData();

    private LinearLayout tqLL;
    private TextView tv_tqmsg;
    private ImageView iv_arrow;
    /**
     * Starts true because afterOnCreate toggles it once, so the intro text opens collapsed.
     */
    private boolean tqmsgExpand = true;
    private TextView tv_unit;
    /**
     * Plan the next purchase uses; stays null until a non-empty list is shown or a cell is
     * clicked.
     */
    private ShouHuItem mSelectedItem;

    /**
     * The extra keys must match the ones onGetIntent reads back: roomnumber, userid and nickname.
     */
    public static void startFrom(Context context, String mRoomNumber, String userId, String nickname) {
        Intent intent = new Intent(context, KaiShouHuActivity.class);
        intent.putExtra("roomnumber", mRoomNumber);
        intent.putExtra("userid", userId);
        intent.putExtra("nickname", nickname);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_kaishouhu);
    }

    @Override
    protected void onGetIntent(Intent data) {
        super.onGetIntent(data);
        mNickName = data.getStringExtra("nickname");
        mUserid = data.getStringExtra("userid");
        mRoomNumber = data.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the subscription
        // covers the whole time the list request can post its event.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        selectColor = getResources().getColor(R.color.KaiShouhu_top_txt_on);
        normalColor = getResources().getColor(R.color.KaiShouhu_top_txt_no);
        tv_user.setText(mNickName + "(" + mRoomNumber + ")");
        changeTqMseeage();
        initList();
        queryVipList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_top = findViewById(R.id.iv_top);
        iv_back = findViewById(R.id.iv_back);
        tv_unit = findViewById(R.id.tv_unit);
        tv_tqmsg = findViewById(R.id.tv_tqmsg);
        iv_arrow = findViewById(R.id.iv_arrow);
        tqLL = findViewById(R.id.tqLL);
        tv_jianxi = findViewById(R.id.tv_jianxi);
        tv_tianshi = findViewById(R.id.tv_tianshi);
        underline = findViewById(R.id.underline);
        tv_user = findViewById(R.id.tv_user);
        tv_kaitong = findViewById(R.id.tv_kaitong);
        tv_price = findViewById(R.id.tv_price);
        tv_time = findViewById(R.id.tv_time);
        rv_viplist = findViewById(R.id.rv_list);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        // Keeps the header at a fixed aspect ratio of the screen width, e.g. 1080 px wide gives
        // 1080 / 5.36 ≈ 201.5, truncated to 201 px high.
        float value = metrics.widthPixels / 5.36f;
        ViewGroup.LayoutParams params = iv_top.getLayoutParams();
        params.height = (int) value;
        // useRMB is still its field default here, so the unit text shows the configured balance
        // name unless useRMB was set earlier.
        if (useRMB) {
            tv_unit.setText(getResources().getString(R.string.RMB_Unit));
        } else {
            tv_unit.setText(App.getApp().getAppConfig().balance_name);
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_kaitong.setOnClickListener(this);
        tv_jianxi.setOnClickListener(this);
        tv_tianshi.setOnClickListener(this);
        tqLL.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_jianxi:
                showJianXi();
                break;
            case R.id.tv_tianshi:
                showTianShi();
                break;
            // Both the container and the arrow toggle the intro text, so either one can be tapped.
            case R.id.tqLL:
            case R.id.iv_arrow:
                changeTqMseeage();
                break;
            case R.id.tv_kaitong:
                kaitong();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Bitmaps are recycled only if not already recycled and the fields are nulled, so a later
        // show call would decode them again instead of drawing a recycled bitmap.
        clearItemListener();
        if (bitmapTianshi != null) {
            if (!bitmapTianshi.isRecycled()) {
                bitmapTianshi.recycle();
            }
            bitmapTianshi = null;
        }
        if (bitmapJianxi != null) {
            if (!bitmapJianxi.isRecycled()) {
                bitmapJianxi.recycle();
            }
            bitmapJianxi = null;
        }
        super.onDestroy();
    }

    private void initList() {
        mVips = new ArrayList<>();
        mAdapter = new ShouHuAdapter(this, mVips);
        // The two-column span matches the width that bindItem computes for each cell.
        AutoMeasureGrideLayoutManager lm = new AutoMeasureGrideLayoutManager(this, 2);
        rv_viplist.setLayoutManager(lm);
        rv_viplist.setAdapter(mAdapter);
    }

    private void queryVipList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("roomnumber", mRoomNumber);
        // One request returns both tiers; any failure, non-200 code or parse error closes the
        // screen, because it has nothing to show without the data.
        String url = ApiEndpoints.API_BASE_URL + "w11/vip/guard2?";
        HttpClient.getInstance().get(url, param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    ShouHuListResponse response = new Gson().fromJson(result, ShouHuListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        mJianxi = response.jianxi;
                        mTianshi = response.tianshi;
                        // Instead of calling showJianXi directly, this posts an event that the
                        // MAIN-mode subscriber receives, so the views are updated on the main
                        // thread.
                        EventBus.getDefault().post(buyShouHuListData);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.KaiShouHu_tip_3)));
                        finish();
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(BuyShouHuListData buyFansListData) {
        showJianXi();
    }

    private void changeTqMseeage() {
        // Flips first, then applies the new state: expanded means 5 lines with the arrow at 270
        // degrees, collapsed means 3 lines at 90.
        tqmsgExpand = !tqmsgExpand;
        if (tqmsgExpand) {
            iv_arrow.setRotation(270);
            tv_tqmsg.setMaxLines(5);
        } else {
            iv_arrow.setRotation(90);
            tv_tqmsg.setMaxLines(3);
        }
    }

    private void showJianXi() {
        if (mJianxi == null) {
            return;
        }
        // Decoded lazily and kept for reuse across tab switches; it is decoded again only if it
        // was never loaded or has been recycled.
        if (bitmapJianxi == null || bitmapJianxi.isRecycled()) {
            bitmapJianxi = BitmapUtil.decodeResource(getResources(), R.drawable.kaishouhu_jianxi);
        }
        iv_top.setImageBitmap(bitmapJianxi);

        // The first tab sits at the underline's origin, so returning to it resets the translation
        // to zero.
        underline.animate().translationX(0);
        tv_jianxi.setTextColor(selectColor);
        tv_tianshi.setTextColor(normalColor);

        tv_tqmsg.setText(mJianxi.intr);
        mVips.clear();
        // The shared list the adapter draws is replaced in place. Only select calls
        // notifyDataSetChanged, so for an empty tier the previous selection, price and time stay
        // as they were.
        mVips.addAll(mJianxi.data);
        if (!mVips.isEmpty()) {
            select(mVips.get(0));
        }
        guard = "jianxi";
    }

    private void showTianShi() {
        if (mTianshi == null) {
            return;
        }
        if (bitmapTianshi == null || bitmapTianshi.isRecycled()) {
            bitmapTianshi = BitmapUtil.decodeResource(getResources(), R.drawable.kaishouhu_tianshi);
        }
        iv_top.setImageBitmap(bitmapTianshi);

        // Moves the underline by the horizontal offset DisplayUtils reports between the two tab
        // views.
        float x = DisplayUtils.getOffsetX(tv_tianshi,tv_jianxi);
        underline.animate().translationX(x);
        tv_jianxi.setTextColor(normalColor);
        tv_tianshi.setTextColor(selectColor);
        tv_tqmsg.setText(mTianshi.intr);

        mVips.clear();
        mVips.addAll(mTianshi.data);
        if (!mVips.isEmpty()) {
            select(mVips.get(0));
        }
        guard = "tianshi";
    }

    private void kaitong() {
        // All three guards leave the button with no effect until plans are loaded and one is
        // selected.
        if (mVips == null) {
            return;
        }
        if (mVips.size() == 0) {
            return;
        }
        if(mSelectedItem == null){
            return;
        }
        // The plan id is sent as type, and the current tab's tier goes with it as guard.
        String type = mSelectedItem.id;
        if (useRMB) {
            paytype = mSelectedItem.id;
            payRMB = mSelectedItem.price;
            showPayDialog();
        } else {
            showProgress();
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            // Balance path: the purchase is for the host identified by mUserid, authenticated with
            // the signed-in user's token.
            param.put("guard_userid", mUserid);
            param.put("type", type);
            param.put("guard", guard);
            param.put("platform", "android");
            param.put("token", App.getApp().getUserInfo().token);
            String url = ApiEndpoints.API_BASE_URL + "ajax/buy_guard.php?";
            HttpClient.getInstance().get(url, param, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    dismissProgress();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    try {
                        ResponseResult response = new Gson().fromJson(result, ResponseResult.class);
                        // The server message is shown whatever api code comes back, falling back
                        // to KaiShouHu_tip_1 when it has none, and getSelfUserInfo is called after
                        // every parsed reply.
                        showToastShort(response.getApi_msg(getResources().getString(R.string.KaiShouHu_tip_1)));
                        getSelfUserInfo();
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    // Placed after the try/catch so the progress indicator closes for both a
                    // parsed reply and a parse error.
                    dismissProgress();
                }
            });
        }
    }

    private void showPayDialog() {
        // The dialog and its listener are built once and then shown again on later clicks.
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
        // The WeChat API object is created and registered with the app id only on the first
        // payment, then reused.
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // The server builds the order from the price and plan id saved in kaitong plus the host
        // id.
        param.put("amount", payRMB);
        param.put("paytype", paytype);
        param.put("showuserid", mUserid);

        showProgress();
        String url = ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?";
        HttpClient.getInstance().post(url, param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    WxPayResponse response = new Gson().fromJson(result, WxPayResponse.class);
                    // Only a 200 code is turned into a PayReq. The server's signed fields are
                    // copied one to one, so the client never computes a signature.
                    if (response.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = response.appid;
                        request.partnerId = response.partnerid;
                        request.prepayId = response.prepayid;
                        request.nonceStr = response.noncestr;
                        request.timeStamp = response.timestamp;
                        request.packageValue = response.packageValue;
                        request.sign = response.sign;
                        WXApi.sendReq(request);//启动微信客户端
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Runs after both the success path and the parse-error path, so the progress
                // indicator never stays open after a reply.
                dismissProgress();
            }
        });

    }

    private void wxH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Ties the payment to the payer and amount, e.g. usernumber 1001 and payRMB "30" give
        // extra "1001_30".
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "weixin");
        param.put("amount", payRMB);
        param.put("paytype", paytype);
        param.put("showuserid", mUserid);
        ArrayList<RequestParam.ParamKV> paramList = param.getParams();
        String args = "";
        // Joins the pairs in the order getParams returns them, with & only before the second and
        // later pairs, e.g. extra=1001_30&from=android&type=weixin&amount=30…
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV paramKV = paramList.get(i);
            if (i == 0) {
                args += (paramKV.getKey() + "=" + paramKV.getValue());
            } else {
                args += ("&" + paramKV.getKey() + "=" + paramKV.getValue());
            }
        }
        Intent intent = new Intent();
        // Instead of calling an SDK, the H5 flow opens the server's pay page inside WebActivity.
        String url = ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + args;
        intent.putExtra("url", url);
        WebActivity.startFrom(this, intent);
    }

    private void aliPay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        param.put("paytype", paytype);
        param.put("showuserid", mUserid);

        showProgress();
        // Same request fields as wxPay; only the charge endpoint and the way the reply is handled
        // differ.
        String url = ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?";
        HttpClient.getInstance().post(url, param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    AliPayResponse response = new Gson().fromJson(result, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        // On a 200 reply the order fields go to AliPayActivity as extras, and the
                        // price comes from the locally saved payRMB, not from the reply.
                        Intent intent = new Intent(KaiShouHuActivity.this, AliPayActivity.class);
                        intent.putExtra("price", payRMB);
                        intent.putExtra("orderid", response.orderid);
                        intent.putExtra("body", response.info_order);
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
                dismissProgress();
            }
        });

    }

    private void aliH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Matches wxH5Pay except that type is alipay, so the server page picks the Alipay channel.
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "alipay");
        param.put("amount", payRMB);
        param.put("paytype", paytype);
        param.put("showuserid", mUserid);
        ArrayList<RequestParam.ParamKV> paramList = param.getParams();
        String args = "";
        // Builds the query string the same way as wxH5Pay: first pair bare, every later pair
        // prefixed with &.
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV paramKV = paramList.get(i);
            if (i == 0) {
                args += (paramKV.getKey() + "=" + paramKV.getValue());
            } else {
                args += ("&" + paramKV.getKey() + "=" + paramKV.getValue());
            }
        }
        Intent intent = new Intent();
        String url = ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + args;
        intent.putExtra("url", url);
        WebActivity.startFrom(this, intent);
    }


    private ItemClickListener addItemListener(String userid, ShouHuItem ui) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        // The listener is created once per id. Every later bind still updates its item, so a click
        // acts on the object most recently bound for that id, and items sharing an id share one
        // listener.
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(ui);
            mUserInfoListeners.put(userid, listener);
        }
        listener.item = ui;

        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            // Drops the cached listeners so none outlive the screen.
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        /**
         * Reassigned by addItemListener on each bind, so it is not fixed at construction.
         */
        private ShouHuItem item;

        public ItemClickListener(ShouHuItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            select(item);
        }
    }

    /**
     * Expects a non-null item. Its full refresh redraws every cell so the previous cell loses its
     * selected state, and the footer then shows this plan's validity and price.
     */
    private void select(ShouHuItem item){
        mSelectedItem = item;
        mAdapter.notifyDataSetChanged();
        tv_time.setText(item.validity);
        tv_price.setText(item.price);
    }

    private class ShouHuAdapter extends BaseAdapter<ShouHuItem, RecyclerView.ViewHolder> {

        public ShouHuAdapter(Context context, ArrayList<ShouHuItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_buy_shouhu_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createItemHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int indexInAdapter) {
            bindItem((ItemViewHolder) holder, indexInAdapter);
        }

        protected ItemViewHolder createItemHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        protected void bindItem(ItemViewHolder holder, int indexInAdapter) {
            DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(getContext());
            // two columns in screen width, minus 30dp of total margins
            int itemWidth = (metrics.widthPixels - DisplayUtils.dpToPx(30.0F, getContext())) / 2;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = itemWidth;
            ShouHuItem ui = getItem(indexInAdapter);
            holder.tvName.setText(ui.name);
            // Selection is matched by id rather than by object, so a plan stays highlighted across
            // list refreshes as long as its id is unchanged; ui.id must be non-null once something
            // is selected.
            if(mSelectedItem == null){
                holder.tvName.setSelected(false);
            }else{
                holder.tvName.setSelected(ui.id.equals(mSelectedItem.id));
            }

            // Gets the cached listener for this id instead of a new one on every bind.
            holder.itemView.setOnClickListener(addItemListener(ui.id, ui));
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Its selected state reflects whether this cell's plan is the current one, as set in
         * bindItem.
         */
        public TextView tvName;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

}
