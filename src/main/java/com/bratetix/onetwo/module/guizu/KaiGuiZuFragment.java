/*
 * Runs a screen for browsing six membership tiers in a swipeable banner, seeing which privileges
 * each tier unlocks, and paying to open or renew one. On creation it starts a background decode of
 * a decorative bitmap and an HTTP request for the tier list. Each result comes back to the main
 * thread as an EventBus event that this fragment subscribes to. The list handler builds the sorted
 * tiers, the banner and the privilege grid, then selects page 0. From then on, changeText keeps
 * the current tier, the button label, payId and payRMB in step with the banner page, and the open
 * button starts payment or a direct buy request.
 */
package com.bratetix.onetwo.module.guizu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseBannerAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.pojo.room.GuiBinBuyListResponse;
import com.bratetix.onetwo.pojo.room.GuiZuBuyItem;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.BannerViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 贵宾开通页面
 */
public class KaiGuiZuFragment extends BaseFragment {

    /**
     * Shows the bitmap decoded by loadBitmap once onLoadBitmap receives it.
     */
    private ImageView iv_flower;
    private TextView tv_pointname1;
    private TextView tv_pointname2;
    private RelativeLayout bannerRL;
    private TextView tv_0;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    /**
     * Slides under the six tab labels in proportion to the banner's scroll position.
     */
    private View underline;
    private ConvenientBanner cb_img;
    private MyRecyclerView rv_tq;
    private TextView tv_shouyue;
    private TextView tv_xufei;
    private TextView tv_kaitong;
    /**
     * Holder for the decoded bitmap, shared by the worker thread and onDestroy; every read and
     * write of this field happens inside synchronized on the fragment.
     */
    private BitmapData bitmapData;
    /**
     * Created lazily by loadBitmap; its shutdown state is the signal the worker checks to stop
     * before storing or posting anything.
     */
    private ExecutorService mExecutorService;
    /**
     * Tab label colors: selectColor marks the tab of the current page, normalColor all the others.
     */
    private int normalColor;
    private int selectColor;
    private TextView tv_intr;
    /**
     * Privilege name colors: tqlightColor when the current tier includes the privilege,
     * tqnormalColor when it does not.
     */
    private int tqnormalColor;
    private int tqlightColor;
    private ArrayList<TeQuan> mTeQuans;
    private TeQuanAdapter mTeQuanAdapter;
    /**
     * Tiers sorted by ascending level, so list index, banner page and tab index all refer to the
     * same tier.
     */
    private ArrayList<GuiBinType> mGuiBins;
    /**
     * Tier shown on the current page; null until the first list arrives, and read by bindTeQuan
     * and kaiTong.
     */
    private GuiBinType mNowType;

    /**
     * Grid cell sizes derived from the screen width in afterOnCreate.
     */
    private int itemSize;
    private int itemHight;
    private int iconSize;
    /**
     * Chooses between the pay-type dialog and the balance purchase in kaiTong, and picks the price
     * unit label in onInitViews.
     */
    private boolean useRMB = true;
    /**
     * Carries no data of its own; only its type routes the event to onGetList, so one instance is
     * reused.
     */
    private GuiZuBuyListData guiZuBuyListData = new GuiZuBuyListData();

    /**
     * Raw tier list from the server; it is read by initGuiBins after the event hop to the main
     * thread.
     */
    private ArrayList<GuiZuBuyItem> vips;
    private PayTypeDialog payTypeDialog;
    /**
     * Set by changeText from the current tier and sent as paytype and amount by the pay methods.
     */
    private String payId;
    private String payRMB;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_kai_guizu);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pairs with unregister in onDestroy; onLoadBitmap and onGetList only receive events while
        // this fragment is registered.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the bitmap decode on a worker thread so it runs alongside the rest of setup.
        loadBitmap();
        normalColor = getResources().getColor(R.color.KaiGuizu_top_txt_no);
        selectColor = getResources().getColor(R.color.KaiGuizu_top_txt_on);
        tqlightColor = getResources().getColor(R.color.KaiGuizu_tq_txt_on);
        tqnormalColor = getResources().getColor(R.color.KaiGuizu_tq_txt_no);

        // Three grid columns share the screen width. For example, a 1080 px wide screen gives
        // itemSize 360, itemHight 468 and iconSize 120.
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getActivity());
        itemSize = dm.widthPixels / 3;
        itemHight = (int) (itemSize * 1.3);
        iconSize = itemSize / 3;
        // Nothing that depends on the tier list exists before this request succeeds; mGuiBins and
        // mTeQuanAdapter stay null until then.
        queryAllGuiBins();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_flower = (ImageView) findViewById(R.id.iv_flower);
        tv_pointname2 = (TextView) findViewById(R.id.tv_pointname2);
        tv_pointname1 = (TextView) findViewById(R.id.tv_pointname1);
        bannerRL = (RelativeLayout) findViewById(R.id.bannerRL);
        tv_0 = (TextView) findViewById(R.id.tv_0);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        underline = (View) findViewById(R.id.underline);
        cb_img = (ConvenientBanner) findViewById(R.id.cb_img);
        rv_tq = (MyRecyclerView) findViewById(R.id.rv_tq);
        tv_shouyue = (TextView) findViewById(R.id.tv_shouyue);
        tv_xufei = (TextView) findViewById(R.id.tv_xufei);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_intr = (TextView) findViewById(R.id.tv_intr);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The banner height is the screen width divided by 2.25; for example, 1080 px gives 480
        // px.
        int bannerwidth = (int) (DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / 2.25);
        bannerRL.getLayoutParams().height = bannerwidth;
        // Both price labels show the same unit: the currency string resource or the balance name
        // from the app config.
        if (useRMB) {
            tv_pointname1.setText(getResources().getString(R.string.RMB_Unit));
            tv_pointname2.setText(getResources().getString(R.string.RMB_Unit));
        } else {
            tv_pointname1.setText(App.getApp().getAppConfig().balance_name);
            tv_pointname2.setText(App.getApp().getAppConfig().balance_name);
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_0.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        tv_kaitong.setOnClickListener(this);
        cb_img.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             *position: 当前页面, 及你点击滑动的页面
             *positionOffset:当前页面偏移的比例
             *positionOffsetPixels:当前页面偏移的像素位置
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                underline.setTranslationX((position + positionOffset) * DisplayUtils.getOffsetX(tv_5, tv_0) / 5.0F);
            }

            @Override
            public void onPageSelected(int position) {
                // All per-tier text, colors and pay fields are updated here, so taps on the tabs
                // and swipes both go through changeText.
                changeText(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Tab taps only move the banner; the page change listener then updates the rest of the
        // screen.
        switch (v.getId()) {
            case R.id.tv_0:
                cb_img.setCurrentItem(0);
                break;
            case R.id.tv_1:
                cb_img.setCurrentItem(1);
                break;
            case R.id.tv_2:
                cb_img.setCurrentItem(2);
                break;
            case R.id.tv_3:
                cb_img.setCurrentItem(3);
                break;
            case R.id.tv_4:
                cb_img.setCurrentItem(4);
                break;
            case R.id.tv_5:
                cb_img.setCurrentItem(5);
                break;
            case R.id.tv_kaitong:
                // With useRMB set, payment goes through the dialog; otherwise the tier is bought
                // directly by kaiTong.
                if(useRMB){
                    showPayDialog();
                }else {
                    kaiTong();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // shutdown makes isShutdown true, which the worker checks under the lock; shutdownNow then
        // interrupts any running task.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Taken under the same lock as the worker, so the worker either sees the shutdown and
        // discards its bitmap, or stored it before this recycles it. onLoadBitmap skips recycled
        // bitmaps.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Decodes R.drawable.flower on a worker thread, caches it in bitmapData and posts the holder
     * to onLoadBitmap. Another call reuses a cached bitmap that has not been recycled.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                BitmapData data;
                // The first locked step checks for shutdown, creates the shared holder if needed
                // and keeps a local reference, so decoding can run without holding the lock.
                synchronized (KaiGuiZuFragment.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }

                // The decode runs only when there is no usable bitmap, either never loaded or
                // already recycled.
                Bitmap bitmap = data.bitmap;
                if (null == bitmap || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.flower);
                    // If onDestroy ran during decoding, bitmapData has been cleared, so the new
                    // bitmap is recycled instead of being stored in the detached holder.
                    synchronized (KaiGuiZuFragment.this) {
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Because of ThreadMode.MAIN, onLoadBitmap receives this on the main thread even
                // though it is posted from the worker.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData d) {
        if (d != null) {
            Bitmap bitmap = d.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_flower.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The index must be a valid position in mGuiBins. mNowType is set before notifyDataSetChanged
     * so the rebound privilege cells compare against the newly selected tier.
     */
    private void changeText(int index) {
        mNowType = mGuiBins.get(index);

        mTeQuanAdapter.notifyDataSetChanged();
        tv_shouyue.setText(mNowType.shouyue);
        tv_xufei.setText(mNowType.xufei);
        tv_intr.setText(mNowType.intr);
        // "1".equals also handles a null isusing. "1" shows KaiGuiZu_txt_5 and charges xufei; any
        // other value shows KaiGuiZu_txt_4 and charges shouyue. Both cases use the tier id as
        // payId.
        if ("1".equals(mNowType.isusing)) {
            tv_kaitong.setText(getResources().getString(R.string.KaiGuiZu_txt_5));
            payId=mNowType.id;
            payRMB=mNowType.xufei;
        } else {
            tv_kaitong.setText(getResources().getString(R.string.KaiGuiZu_txt_4));
            payId=mNowType.id;
            payRMB=mNowType.shouyue;
        }

        // Highlights the tab matching the page; an index outside 0 to 5 leaves all tab colors as
        // they were.
        switch (index) {
            case 0:
                tv_0.setTextColor(selectColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);

                break;
            case 1:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(selectColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);

                break;
            case 2:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(selectColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);

                break;
            case 3:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(selectColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(normalColor);

                break;
            case 4:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(selectColor);
                tv_5.setTextColor(normalColor);

                break;
            case 5:
                tv_0.setTextColor(normalColor);
                tv_1.setTextColor(normalColor);
                tv_2.setTextColor(normalColor);
                tv_3.setTextColor(normalColor);
                tv_4.setTextColor(normalColor);
                tv_5.setTextColor(selectColor);

                break;
        }
    }

    /**
     * Fetches the tier list with a progress indicator. A successful non-empty result is handed to
     * onGetList through EventBus.
     */
    private void queryAllGuiBins() {
        showProgress();
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/guizhulist?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String t) {
                // Any exception thrown while parsing or reading the response ends in the catch,
                // which shows the parse-error toast.
                try {
                    GuiBinBuyListResponse response = new Gson().fromJson(t, GuiBinBuyListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        vips = response.data;
                        // A null or empty list posts nothing, so the banner, grid and mNowType
                        // stay unset.
                        if (vips != null && vips.size() != 0) {
                            // Posting instead of calling directly means onGetList runs on the main
                            // thread, whichever thread runs this callback.
                            EventBus.getDefault().post(guiZuBuyListData);
                        }
                    } else {
                        showToastShort(response.getMsg(getResources().getString(R.string.KaiGuiZu_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Reached after the success, error-code and exception paths, so the progress
                // indicator is dismissed in each of them.
                dismissProgress();
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetList(GuiZuBuyListData gd) {
        initGuiBins();
        initTeQuans();
        changeText(0);
    }

    /**
     * Copies each server item into a tier and picks its banner image by level; a level outside 1
     * to 6 leaves imgResId at its default.
     */
    private void initGuiBins() {
        mGuiBins = new ArrayList<>();
        for (GuiZuBuyItem item : vips) {
            GuiBinType g = new GuiBinType();
            g.level = item.level;
            g.shouyue = item.shouyue;
            g.xufei = item.xufei;
            g.isusing = item.isusing;
            g.id = item.id;
            g.intr = item.intr;
            switch (item.level) {
                case 1://仙使
                    g.imgResId = R.drawable.guibin1;
                    break;
                case 2://仙师
                    g.imgResId = R.drawable.guibin2;
                    break;
                case 3://仙君
                    g.imgResId = R.drawable.guibin3;
                    break;
                case 4://仙尊
                    g.imgResId = R.drawable.guibin4;
                    break;
                case 5://仙帝
                    g.imgResId = R.drawable.guibin5;
                    break;
                case 6://上神
                    g.imgResId = R.drawable.guibin6;
                    break;
            }

            mGuiBins.add(g);
        }

        // Ascending level order lines the pages up with the fixed tab labels below. Server levels
        // 1 to 6 map to pages 0 to 5.
        Collections.sort(mGuiBins, new GuiBinLevelComparator());

        tv_0.setText("仙使");
        tv_1.setText("仙师");
        tv_2.setText("仙君");
        tv_3.setText("仙尊");
        tv_4.setText("仙帝");
        tv_5.setText("上神");
        // Looping is turned off so banner positions equal list indexes. An offscreen limit of 6
        // keeps every tier page alive.
        cb_img.setAdapter(new BannerAdapter(getActivity(), mGuiBins));
        cb_img.setCanLoop(false);//不循环
        cb_img.getViewPager().setOffscreenPageLimit(6);
    }

    /**
     * Builds the twelve privileges; each level is the lowest tier level that unlocks it. For
     * example, a tier of level 3 lights the six level-1 items plus those of levels 2 and 3, eight
     * in all.
     */
    private void initTeQuans() {
        mTeQuans = new ArrayList<>();
        TeQuan t = new TeQuan();
        t.level = 1;
        t.name = "开通通知";
        t.txt = "开通时\n全站广播";
        t.imgResId1 = R.drawable.tongzhi_1;
        t.imgResId2 = R.drawable.tongzhi_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 1;
        t.name = "贵族勋章";
        t.txt = "贵族勋章\n专属身份勋章";
        t.imgResId1 = R.drawable.xunzhang_1;
        t.imgResId2 = R.drawable.xunzhang_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 1;
        t.name = "贵族用户卡片";
        t.txt = "尊贵身份\n以卡识人";
        t.imgResId1 = R.drawable.kapian_1;
        t.imgResId2 = R.drawable.kapian_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 1;
        t.name = "欢迎进场";
        t.txt = "进场显示\n贵族炫酷特效";
        t.imgResId1 = R.drawable.jinchang_1;
        t.imgResId2 = R.drawable.jinchang_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 1;
        t.name = "专属座驾";
        t.txt = "专属座驾\n专属身份座驾";
        t.imgResId1 = R.drawable.zuojia_1;
        t.imgResId2 = R.drawable.zuojia_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 1;
        t.name = "贵宾座席";
        t.txt = "尊贵座席\n力压众人";
        t.imgResId1 = R.drawable.guibin_1;
        t.imgResId2 = R.drawable.guibin_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 2;
        t.name = "加速升级";
        t.txt = "消费额外增加\n20%的经验值";
        t.imgResId1 = R.drawable.jiasu_1;
        t.imgResId2 = R.drawable.jiasu_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 3;
        t.name = "贵族弹幕";
        t.txt = "与众不同的贵族\n头像弹幕";
        t.imgResId1 = R.drawable.danmu_1;
        t.imgResId2 = R.drawable.danmu_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 4;
        t.name = "定制火箭";
        t.txt = "只属于你的\n火箭特效";
        t.imgResId1 = R.drawable.huojian_1;
        t.imgResId2 = R.drawable.huojian_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 5;
        t.name = "防禁言";
        t.txt = "贵族用户将无法\n被房管禁言";
        t.imgResId1 = R.drawable.jinyan_1;
        t.imgResId2 = R.drawable.jinyan_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 6;
        t.name = "推荐主播上热门";
        t.txt = "要谁送?\n你做主!";
        t.imgResId1 = R.drawable.tuijian_1;
        t.imgResId2 = R.drawable.tuijian_2;
        mTeQuans.add(t);

        t = new TeQuan();
        t.level = 6;
        t.name = "专属超导助手";
        t.txt = "尽享顶级特权\n您的专属超导助手";
        t.imgResId1 = R.drawable.chaodao_1;
        t.imgResId2 = R.drawable.chaodao_2;
        mTeQuans.add(t);

        mTeQuanAdapter = new TeQuanAdapter(getActivity(), mTeQuans);
        // Three columns for twelve items make four rows, so the grid gets a fixed height of four
        // cells; for example, 4 × 468 = 1872 px.
        rv_tq.setLayoutManager(new AutoMeasureGrideLayoutManager(getActivity(), 3));
        rv_tq.setAdapter(mTeQuanAdapter);
        rv_tq.getLayoutParams().height = itemHight * 4;
    }

    /**
     * Does nothing until a tier is selected. It sends the tier id as userid with the platform and
     * the user token, and shows the server message whatever the result code.
     */
    private void kaiTong() {
        if (mNowType != null) {
            showProgress();

            HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
            actionParam.put("userid", mNowType.id);//贵族ID
            actionParam.put("platform", "android");
            actionParam.put("token", App.getApp().getUserInfo().token);

            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "ajax/buy_guizhu.php?", actionParam, new HttpCallback() {
                @Override
                public void onFailure(Throwable t) {
                    super.onFailure(t);
                    dismissProgress();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    try {
                        ResponseResult responseResult = new Gson().fromJson(t, ResponseResult.class);
                        // The empty string is the fallback passed to getApi_msg for the toast.
                        showToastShort(responseResult.getApi_msg(""));
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    dismissProgress();
                }
            });

        }
    }

    /**
     * One banner page per tier; each page only loads the tier's image resource into its holder.
     */
    private class BannerAdapter extends BaseBannerAdapter<GuiBinType, BannerViewHolder> {

        public BannerAdapter(Context context, ArrayList<GuiBinType> gbinfo) {
            super(context, gbinfo);
        }

        @Override
        public BannerViewHolder createViewHolder(ViewGroup parent, View itemView, int position) {
            return createBannerHolder(parent, itemView, position);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            // The cast holds because createViewHolder returns only BannerHolder instances.
            bindBannerHolder((BannerHolder) holder, position);
        }

        @Override
        public View createItemView(ViewGroup parent, int position) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_kaiguibin_type, parent, false);
        }

        public BannerHolder createBannerHolder(ViewGroup parent, View view, int position) {
            return new BannerHolder(view);
        }

        public void bindBannerHolder(BannerHolder holder, int position) {
            GuiBinType type = getItem(position);

            ImageLoader.loadResource(getContext(), holder.image, type.imgResId);
        }

    }


    private class BannerHolder extends BannerViewHolder {
        public ImageView image;

        public BannerHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_img);
        }
    }


    /**
     * Fills the privilege grid; each cell's look depends on mNowType, which is why changeText
     * refreshes the whole adapter.
     */
    private class TeQuanAdapter extends BaseAdapter<TeQuan, RecyclerView.ViewHolder> {

        public TeQuanAdapter(Context context, ArrayList<TeQuan> teQuans) {
            super(context, teQuans);
        }

        @Override
        public View createItemView(ViewGroup parent, int position) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_guibin_tequan, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createTeQuanHolder(parent, itemView, viewType);
        }

        protected TeQuanHolder createTeQuanHolder(ViewGroup parent, View itemView, int viewType) {
            return new TeQuanHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createViewHolder returns only TeQuanHolder instances.
            bindTeQuan((TeQuanHolder) holder, position);

        }

        protected void bindTeQuan(TeQuanHolder holder, int position) {
            TeQuan t = getItem(position);
            // The cell and icon are sized on every bind from the screen-based sizes; the icon
            // height is iconSize / 1.12, so an iconSize of 120 gives 107.
            holder.itemView.getLayoutParams().height = itemHight;
            holder.icon.getLayoutParams().width = iconSize;
            holder.icon.getLayoutParams().height = (int) (iconSize / 1.12);
            holder.name.setText(t.name);
            holder.txt.setText(t.txt);
            // A privilege is lit when the current tier's level is at least the privilege level.
            // imgResId2 is the lit icon and imgResId1 the dim one.
            if (mNowType.level >= t.level) {
                holder.name.setTextColor(tqlightColor);
                holder.icon.setImageResource(t.imgResId2);
            } else {
                holder.name.setTextColor(tqnormalColor);
                holder.icon.setImageResource(t.imgResId1);
            }

            // 每行最后一列隐藏右侧分隔线
            if (position % 3 == 2) {
                // INVISIBLE hides the line but keeps its space, so cells in every column keep the
                // same layout.
                holder.rightLine.setVisibility(View.INVISIBLE);
            } else {
                holder.rightLine.setVisibility(View.VISIBLE);
            }
        }
    }

    private class TeQuanHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public TextView txt;

        public View rightLine;
        public View bottomLine;


        public TeQuanHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            txt = (TextView) itemView.findViewById(R.id.tv_txt);
            bottomLine = itemView.findViewById(R.id.line_bottom);
            rightLine = itemView.findViewById(R.id.line_right);

        }
    }


    /**
     * Orders tiers by ascending level without subtraction. Equal levels return 0, and
     * Collections.sort is stable, so ties keep the server order.
     */
    private class GuiBinLevelComparator implements Comparator<GuiBinType> {
        @Override
        public int compare(GuiBinType o1, GuiBinType o2) {
            return compareLevel(o1, o2);
        }

        public int compareLevel(GuiBinType current, GuiBinType compare) {
            if (current.level > compare.level) {
                return 1;
            } else if (current.level < compare.level) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * The dialog is built once and reused. Both choices lead to the H5 payment page with the
     * current payId and payRMB.
     */
    private void showPayDialog() {
        if(payTypeDialog==null){
            payTypeDialog = new PayTypeDialog(getActivity());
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

    private IWXAPI WXApi;

    /**
     * Asks the server for a prepared order with amount and paytype. On code 200 it copies the
     * returned fields into a PayReq and hands it to the WeChat SDK; the API object is created and
     * registered on first use only.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
            WXApi.registerApp("YOUR_WECHAT_APP_ID");
        }

        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", payId);
        showProgress();
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String t) {
                try {
                    WxPayResponse payResponse = new Gson().fromJson(t, WxPayResponse.class);
                    if (payResponse.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = payResponse.appid;
                        request.partnerId = payResponse.partnerid;
                        request.prepayId = payResponse.prepayid;
                        request.nonceStr = payResponse.noncestr;
                        request.timeStamp = payResponse.timestamp;
                        request.packageValue = payResponse.packageValue;
                        request.sign = payResponse.sign;
                        WXApi.sendReq(request);
                    } else {
                        showToastShort(payResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Opens the H5 payment page in a WebActivity. extra joins the user number and price, so user
     * 1001 paying 30 gives "1001_30".
     */
    private void wxH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "weixin");
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", payId);

        ArrayList<RequestParam.ParamKV> params = actionParam.getParams();
        String paramStr = "";
        // Joins key=value pairs in the order getParams returns them; only the first pair has no
        // leading ampersand.
        for (int i = 0; i < params.size(); i++) {
            RequestParam.ParamKV p = params.get(i);
            if (i == 0) {
                paramStr += p.getKey() + "=" + p.getValue();
            } else {
                paramStr += "&" + p.getKey() + "=" + p.getValue();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + paramStr);
        WebActivity.startFrom(getActivity(), intent);
    }

    /**
     * Asks the server for an order and, on code 200, starts AliPayActivity with the price and the
     * order fields copied from the response.
     */
    private void aliPay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", payId);
        showProgress();
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String t) {
                try {
                    AliPayResponse payResponse = new Gson().fromJson(t, AliPayResponse.class);
                    if (payResponse.getApi_code().equals("200")) {
                        Intent intent = new Intent(getActivity(), AliPayActivity.class);
                        intent.putExtra("price", payRMB);
                        intent.putExtra("orderid", payResponse.orderid);
                        intent.putExtra("body", payResponse.info_order);
                        intent.putExtra("notifyurl", payResponse.notify_url);
                        intent.putExtra("partner", payResponse.partner);
                        intent.putExtra("private", payResponse.private_key);
                        intent.putExtra("seller", payResponse.seller_email);
                        startActivity(intent);
                    } else {
                        showToastShort(payResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Same flow as wxH5Pay with type set to alipay; the server page decides the payment from these
     * query parameters.
     */
    private void aliH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "alipay");
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", payId);

        ArrayList<RequestParam.ParamKV> params = actionParam.getParams();
        String paramStr = "";
        for (int i = 0; i < params.size(); i++) {
            RequestParam.ParamKV p = params.get(i);
            if (i == 0) {
                paramStr += p.getKey() + "=" + p.getValue();
            } else {
                paramStr += "&" + p.getKey() + "=" + p.getValue();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + paramStr);
        WebActivity.startFrom(getActivity(), intent);
    }

}
