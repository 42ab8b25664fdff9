/*
 * Shows day and week ranking pages in a two-page pager under a bottom navigation bar, and loads a
 * large background image off the main thread. Tab taps, pager swipes and label styling meet in
 * changeTopTextSize, and the starting page comes from the "position" intent extra. The background
 * is decoded on an executor thread and handed back over the default EventBus as a BitmapData
 * event, which onLoadBitmap receives on the main thread. onDestroy and the worker share the
 * activity's monitor and the executor's shutdown flag, so a bitmap decoded after teardown is
 * recycled instead of kept.
 */
package com.bratetix.onetwo.module.rank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.Personal2Activity;
import com.bratetix.onetwo.module.rank.rank2.BitmapData;
import com.bratetix.onetwo.module.rank.rank2.day.DayRankFragment;
import com.bratetix.onetwo.module.rank.rank2.week.WeekRankFragment;
import com.bratetix.onetwo.module.shop.WaWaShopActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.viewpager.banner.ConvenientBanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 日榜，周榜
 */
public class Rank2Activity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private TextView tv_day;
    private TextView tv_week;
    private RelativeLayout dayRL;
    private RelativeLayout weekRL;
    private ConvenientBanner cb_banner;

    private float textSizeLarge = 18f;
    private float textSizeNormal = 16f;
    private int textColorLarge = 0;
    private int textColorNormal = 1;
    /**
     * Page to open on. onGetIntent reads it from the intent and afterOnCreate applies it.
     */
    private int mIndex;
    private ImageView iv_bg;
    /**
     * loadBitmap creates it lazily and onDestroy shuts it down. Its isShutdown flag is how the
     * worker learns that the activity is gone.
     */
    private ExecutorService mExecutorService;
    /**
     * Shared holder for the decoded background. The worker creates and fills it and onDestroy
     * clears it, and every access to this field happens under the activity's monitor.
     */
    private BitmapData bitmapData;

    /**
     * Posts MainTag.RANK on the default EventBus first, then starts this screen.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.RANK));
        Intent intent = new Intent(context, Rank2Activity.class);
        context.startActivity(intent);
    }

    /**
     * Same as the one-argument form, but also stores index as the "position" extra. 0 opens the
     * day page and 1 the week page.
     */
    public static void startFrom(Context context, int index) {
        EventBus.getDefault().post(new MainTag(MainTag.RANK));
        Intent intent = new Intent(context, Rank2Activity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rank2);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Falls back to 1 (the week page) when the extra is absent, as with the one-argument startFrom.
        mIndex = intent.getIntExtra("position", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes before super.onCreate runs, so the instance is already registered for
        // BitmapData when the base class's creation work begins. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the background decode first; the pager setup below does not wait for it.
        loadBitmap();
        ArrayList<BaseFragment> list = new ArrayList<>();
        BaseFragment dayRankFragment = new DayRankFragment();
        BaseFragment weekRankFragment = new WeekRankFragment();
        list.add(dayRankFragment);
        list.add(weekRankFragment);

        Rank2PagerAdapter adapter = new Rank2PagerAdapter(this, getSupportFragmentManager(), list);
        cb_banner.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both fragments attached.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        // getDimension returns pixels, which matches the COMPLEX_UNIT_PX unit used in
        // changeTopTextSize.
        textSizeNormal = getResources().getDimension(R.dimen.rank_top_txt_no);
        textSizeLarge = getResources().getDimension(R.dimen.rank_top_txt_on);
        textColorLarge = getResources().getColor(R.color.rank_top_txt_on);
        textColorNormal = getResources().getColor(R.color.rank_top_txt_no);
        // Opens on the page at mIndex (the week page by default). The labels are set directly because the page-change
        // callback is not relied on for this initial selection.
        cb_banner.setCurrentItem(mIndex);
        changeTopTextSize(mIndex);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);
        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_week = (TextView) findViewById(R.id.tv_week);
        dayRL = (RelativeLayout) findViewById(R.id.dayRL);
        weekRL = (RelativeLayout) findViewById(R.id.weekRL);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        dayRL.setOnClickListener(this);
        weekRL.setOnClickListener(this);

        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeTopTextSize(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.weekRL:
                showWeekFragment();
                break;
            case R.id.dayRL:
                showDayFragment();
                break;
            case R.id.homeLL:
                ZhuaWaWaActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                WaWaShopActivity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                } else {
                    Personal2Activity.startFrom(this);
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops any further BitmapData deliveries to this instance.
        EventBus.getDefault().unregister(this);
        if (mExecutorService != null) {
            // shutdown makes isShutdown true for the worker's checks, and shutdownNow also
            // interrupts a task that is still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Takes the same monitor as the worker. Either the worker stored its bitmap before this
        // block, and it is recycled here, or the worker sees the executor shut down afterwards and
        // recycles the bitmap itself.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Decodes the background on a pooled thread and posts the holder on the event bus. The lock is
     * held only to check for shutdown and to read or publish the holder, and the decode runs
     * outside it, so onDestroy never waits on a decode. If the holder already has a live bitmap,
     * the decode is skipped and that bitmap is posted again.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // bitmapData is created and filled on the worker thread, under the same lock that
                // onDestroy holds while it recycles and clears it.
                BitmapData data;
                synchronized (Rank2Activity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    // A null result from the decode is stored and posted as is; onLoadBitmap skips
                    // it and leaves iv_bg untouched.
                    bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.rank2bg);
                    synchronized (Rank2Activity.this) {
                        // Rechecked after the decode because onDestroy may have run in the
                        // meantime. The new bitmap then has no owner, so it is recycled here.
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }

                // Posted from the worker thread; the MAIN thread mode on onLoadBitmap moves
                // delivery onto the main thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Receives any BitmapData posted on the default bus while this activity is registered. It sets
     * the bitmap only when it is present and not recycled, since a recycled bitmap cannot be
     * drawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Position 0 highlights the day label and 1 the week label. Any other value, such as an
     * out-of-range "position" extra, changes neither label.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_day.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_day.setTextColor(textColorLarge);
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_week.setTextColor(textColorNormal);
                break;
            case 1:
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_week.setTextColor(textColorLarge);
                tv_day.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_day.setTextColor(textColorNormal);
                break;
        }
    }

    private void showWeekFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showDayFragment() {
        cb_banner.setCurrentItem(0);
    }

    /**
     * Only fixes BaseBannerFragmentAdapter's element type to BaseFragment.
     */
    private class Rank2PagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Rank2PagerAdapter(Context context, FragmentManager manager, ArrayList<BaseFragment> list) {
            super(context, manager, list);
        }
    }

}
