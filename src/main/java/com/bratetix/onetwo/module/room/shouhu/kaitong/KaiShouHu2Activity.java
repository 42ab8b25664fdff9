/*
 * Lets the user buy a guard for the user given by the userid extra, with the room number and
 * nickname also arriving as intent extras. The guard options for that room are fetched, shown in a
 * two-column grid, and tapping one makes it the selection whose validity and price fill the
 * summary. After a successful fetch the activity posts a BuyShouHuListData to itself on EventBus,
 * and the main-thread subscriber selects the first option. The buy button either charges account
 * balance in one request, or, when useRMB is set, opens a payment-type dialog that starts a WeChat
 * or Alipay order. mVips, mSelectedItem and mAdapter are shared state: select() changes the
 * selection and refreshes every row so the highlight follows it.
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

public class KaiShouHu2Activity extends BaseActivity {

    /**
     * Picks the payment path in kaitong(): false sends a single buy_guard request, true goes
     * through the RMB pay dialog; onInitViews also uses it to choose the price unit label.
     */
    private boolean useRMB = false;
    /**
     * Created and registered on the first WeChat payment, then reused for later ones.
     */
    private IWXAPI WXApi;

    private String mNickName;
    private String mUserid;
    private String mRoomNumber;

    private ImageView iv_top;
    private ImageView iv_back;
    private TextView tv_unit;
    private TextView tv_tqmsg;
    private ImageView iv_arrow;
    private LinearLayout tqLL;
    private TextView tv_user;
    private TextView tv_kaitong;
    private TextView tv_price;
    private TextView tv_time;
    private MyRecyclerView rv_viplist;

    /**
     * Header image, decoded in onInitViews and recycled in onDestroy.
     */
    private Bitmap bitmapJianxi;
    /**
     * payRMB and paytype are copied from the selected item in kaitong() before the dialog opens,
     * and the WeChat, Alipay and H5 requests read them from these fields.
     */
    private String payRMB;
    private String paytype;
    private PayTypeDialog payTypeDialog;

    /**
     * One instance reused as the event; it carries no data and only signals that mVips has been
     * refilled.
     */
    private BuyShouHuListData buyShouHuListData = new BuyShouHuListData();

    /**
     * The extra keys must match those read in onGetIntent.
     */
    public static void startFrom(Context context, String roomnumber, String userid, String nickname) {
        Intent i = new Intent(context, KaiShouHu2Activity.class);
        i.putExtra("roomnumber", roomnumber);
        i.putExtra("userid", userid);
        i.putExtra("nickname", nickname);
        context.startActivity(i);

    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_kaishouhu2);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mNickName = intent.getStringExtra("nickname");
        mUserid = intent.getStringExtra("userid");
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; without this registration onListChange never
        // runs and no option is preselected after loading.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Shows the nickname followed by the room number in parentheses, e.g. name(1024).
        tv_user.setText(mNickName + "(" + mRoomNumber + ")");
        // tqmsgExpand starts true, so this first toggle collapses the text to three lines with the
        // arrow at 90 degrees.
        changeTqMseeage();
        // initList must run before queryVipList, because the response handler fills mVips and
        // calls into the adapter through select().
        initList();
        queryVipList();

    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_back = (ImageView) findViewById(R.id.iv_back);

        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_tqmsg = (TextView) findViewById(R.id.tv_tqmsg);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        tqLL = (LinearLayout) findViewById(R.id.tqLL);
        tv_user = (TextView) findViewById(R.id.tv_user);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_time = (TextView) findViewById(R.id.tv_time);
        rv_viplist = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(KaiShouHu2Activity.this);
        // Header height is 34.6% of the screen width, e.g. 1080 px wide gives (int) 373.68 = 373
        // px.
        iv_top.getLayoutParams().height = (int) (dm.widthPixels * 0.346f);
        // Decodes only when no live bitmap is held, so a repeated call does not decode a second
        // copy.
        if (bitmapJianxi == null || bitmapJianxi.isRecycled()) {
            bitmapJianxi = BitmapUtil.decodeResource(getResources(), R.drawable.kaishouhutop);
        }
        iv_top.setImageBitmap(bitmapJianxi);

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
            // The arrow and the whole text row both toggle the expanded state.
            case R.id.iv_arrow:
            case R.id.tqLL:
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
        clearItemListener();
        // The field is nulled after recycling, so a later onInitViews would decode a fresh bitmap.
        if (bitmapJianxi != null) {
            if (!bitmapJianxi.isRecycled()) {
                bitmapJianxi.recycle();
            }
            bitmapJianxi = null;
        }
        super.onDestroy();
    }


    private VipAdapter mAdapter;
    private ArrayList<ShouHuItem> mVips;

    /**
     * The grid has two columns, and queryVipList refills this same mVips list in place with clear
     * and addAll.
     */
    private void initList() {
        mVips = new ArrayList<>();
        mAdapter = new VipAdapter(this, mVips);
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 2));
        rv_viplist.setAdapter(mAdapter);
    }

    private void queryVipList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("roomnumber", mRoomNumber);
        // Every failure path, whether network error, a non-200 api_code or unparsable JSON, shows
        // a toast and closes the activity.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/vip/guard?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onSuccess(String s) {
                try {
                    ShouHuListResponse response = new Gson().fromJson(s, ShouHuListResponse.class);
                    // A missing api_code throws inside the try and is reported as a JSON parse
                    // error.
                    if (response.getApi_code().equals("200")) {

                        // No notify is called here; the grid shows the new rows when the posted
                        // event reaches select(), which calls notifyDataSetChanged. With an empty
                        // list showJianXi returns early, so no refresh happens.
                        mVips.clear();
                        mVips.addAll(response.data);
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

    /**
     * Runs on the main thread whatever thread posted the event, so select() may update views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(BuyShouHuListData data) {
        showJianXi();
    }

    /**
     * Starts true so that the first changeTqMseeage call in afterOnCreate leaves the text
     * collapsed.
     */
    private boolean tqmsgExpand = true;


    /**
     * Flips the flag and then applies it: expanded means the arrow at 270 degrees and up to five
     * lines, collapsed means 90 degrees and three lines.
     */
    private void changeTqMseeage() {
        tqmsgExpand = !tqmsgExpand;
        if (tqmsgExpand) {
            iv_arrow.setRotation(270);
            tv_tqmsg.setMaxLines(5);
        } else {
            iv_arrow.setRotation(90);
            tv_tqmsg.setMaxLines(3);
        }
    }

    // Selects the first entry once the list has loaded
    private void showJianXi() {
        // An empty server list leaves nothing selected; get(0) would throw here.
        if (mVips.isEmpty()) {
            return;
        }
        select(mVips.get(0));
    }

    private void kaitong() {
        // Buying needs a loaded list and a selection; either missing returns silently with no
        // toast.
        if (mVips == null || mVips.size() == 0) {
            return;
        }
        if (mSelectedItem == null) {
            return;
        }
        final String id = mSelectedItem.id;

        if (useRMB) {
            // In the RMB path the item id serves as paytype and the item price as the amount sent
            // to the payment endpoints.
            paytype = mSelectedItem.id;
            payRMB = mSelectedItem.price;
            showPayDialog();
        } else {
            // Balance path: one GET to buy_guard with the target user, the option id and the
            // session token; the progress indicator is dismissed on every outcome.
            showProgress();
            HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
            actionParam.put("guard_userid", mUserid);
            actionParam.put("type", id);
            actionParam.put("platform", "android");
            actionParam.put("token", App.getApp().getUserInfo().token);
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "ajax/buy_guard.php?", actionParam, new HttpCallback() {
                @Override
                public void onFailure(Throwable ex) {
                    super.onFailure(ex);
                    dismissProgress();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    try {
                        ResponseResult result = new Gson().fromJson(s, ResponseResult.class);
                        // The server message is shown whatever the api_code is, with
                        // KaiShouHu_tip_1 passed as the fallback, and getSelfUserInfo is called
                        // either way.
                        showToastShort(result.getApi_msg(getResources().getString(R.string.KaiShouHu_tip_1)));
                        getSelfUserInfo();
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    dismissProgress();
                }
            });
        }
    }

    /**
     * The dialog and its listener are built once and reused on later taps; the chosen type routes
     * to wxPay or aliPay.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(KaiShouHu2Activity.this);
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

    /**
     * The server creates the order from amount, paytype and showuserid and returns the signed
     * fields, which are copied unchanged into a PayReq and passed to sendReq.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(KaiShouHu2Activity.this, "YOUR_WECHAT_APP_ID");
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        param.put("paytype", paytype);
        param.put("showuserid", mUserid);
        showProgress();
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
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
                // Dismissed after every outcome, including a non-200 code and parse errors.
                dismissProgress();
            }
        });
    }

    /**
     * Builds the H5 pay URL by hand from the params in insertion order; extra joins the user
     * number and amount, e.g. 1001_30, and type is weixin.
     */
    private void wxH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "weixin");
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", paytype);

        actionParam.put("showuserid", mUserid);

        ArrayList<RequestParam.ParamKV> paramList = actionParam.getParams();
        String query = "";
        // The first pair gets no leading '&' and each later pair is prefixed with one, e.g.
        // extra=1001_30&from=android&type=weixin.
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV pkv = paramList.get(i);
            if (i == 0) {
                query += pkv.getKey() + "=" + pkv.getValue();
            } else {
                query += "&" + pkv.getKey() + "=" + pkv.getValue();
            }
        }

        Intent i = new Intent();
        i.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        // The finished URL is passed to WebActivity through the url extra.
        WebActivity.startFrom(KaiShouHu2Activity.this, i);
    }

    /**
     * Same request shape as wxPay, sent to the zfb endpoint; on a 200 code the amount and the
     * order fields from the response are passed as extras to AliPayActivity.
     */
    private void aliPay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        param.put("paytype", paytype);
        param.put("showuserid", mUserid);

        showProgress();
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String s) {
                try {
                    AliPayResponse response = new Gson().fromJson(s, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        Intent i = new Intent(KaiShouHu2Activity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);
                        i.putExtra("private", response.private_key);
                        i.putExtra("seller", response.seller_email);
                        KaiShouHu2Activity.this.startActivity(i);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

                // Dismissed whatever the outcome, as in wxPay.
                dismissProgress();
            }
        });
    }

    /**
     * Same as wxH5Pay except that type is alipay.
     */
    private void aliH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "alipay");
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", paytype);

        actionParam.put("showuserid", mUserid);

        ArrayList<RequestParam.ParamKV> paramList = actionParam.getParams();
        String query = "";
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV pkv = paramList.get(i);
            if (i == 0) {
                query += pkv.getKey() + "=" + pkv.getValue();
            } else {
                query += "&" + pkv.getKey() + "=" + pkv.getValue();
            }
        }

        Intent i = new Intent();
        i.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(KaiShouHu2Activity.this, i);
    }

    /**
     * Click listeners cached per item id, so rebinding a row reuses one listener instead of making
     * a new one on each bind.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * The map is created lazily. The first item seen for a key is kept, and later calls with the
     * same key return that listener unchanged.
     */
    private ItemClickListener addItemListener(String key, ShouHuItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(key);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(key, listener);
        }
        return listener;
    }

    private class ItemClickListener implements View.OnClickListener {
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
     * Called from onDestroy; does nothing if no row was ever bound.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Null until the list loads and the first option is selected; kaitong() does nothing while it
     * is null.
     */
    private ShouHuItem mSelectedItem;

    /**
     * Stores the choice, rebinds every row so that only the matching id shows as selected, and
     * fills the validity and price labels from the item.
     */
    private void select(ShouHuItem item) {
        mSelectedItem = item;
        mAdapter.notifyDataSetChanged();
        tv_time.setText(mSelectedItem.validity);
        tv_price.setText(mSelectedItem.price);
    }

    private class VipAdapter extends BaseAdapter {
        public VipAdapter(Context context, ArrayList<ShouHuItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_buy_shouhu_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        protected ItemViewHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        protected void bindItem(ItemViewHolder holder, int position) {
            DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
            // Each cell is half of the screen width minus 30 dp, e.g. 1080 px at density 3 gives
            // (1080 - 90) / 2 = 495 px.
            int itemWidth = (dm.widthPixels - DisplayUtils.dpToPx(30.0F, getContext())) / 2;
            holder.itemView.getLayoutParams().width = itemWidth;
            ShouHuItem item = (ShouHuItem) getItem(position);
            holder.nameText.setText(item.name);
            // The selection is matched by id, not by object identity, and no row is selected
            // before the first select() call.
            if (mSelectedItem == null) {
                holder.nameText.setSelected(false);
            } else {
                holder.nameText.setSelected(item.id.equals(mSelectedItem.id));
            }
            // Each row gets the cached listener for its id, so a tap selects that option.
            holder.itemView.setOnClickListener(addItemListener(item.id, item));
        }
    }


    /**
     * Holds only the name label, looked up once per holder.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
