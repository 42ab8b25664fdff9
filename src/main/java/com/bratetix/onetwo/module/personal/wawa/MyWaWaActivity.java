/*
 * Hosts a two-page pager: the held-doll list (JiCunListFragment) at index 0 and FaHuoListFragment
 * at index 1, with two tab labels and an underline that follow the page. The start page comes from
 * the "position" extra. Page changes, whether from swiping or tab clicks, recolor the labels
 * through onFanSelected and onFavSelected. The activity also subscribes to JiCunToShopData: a
 * MYWAWA event closes it, and a weakly held Handler posts a PERSONAL event 250 ms later.
 */
package com.bratetix.onetwo.module.personal.wawa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.personal.wawa.extra.JiCunToShopData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyWaWaActivity extends BaseActivity {
    private ConvenientBanner cb_banner;
    private ImageView iv_back;
    private View underline;
    private TextView tv_fav;
    private TextView tv_fan;
    private int tColorOn;
    private int tColorNo;
    private int mIndex = 0;

    private WaWaHandler mHandler = new WaWaHandler(this);

    /**
     * Reuses the caller's intent and its extras, only retargeting it to this activity; a null
     * intent is replaced by a fresh one, which starts on page 0.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyWaWaActivity.class);
        } else {
            intent.setClass(context, MyWaWaActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * The index goes in the "position" extra that onGetIntent reads.
     */
    public static void startFrom(Context context, int index) {
        Intent intent = new Intent(context, MyWaWaActivity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mywawalist);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // A missing extra means page 0.
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);
        ArrayList<BaseFragment> list = new ArrayList<>();
        JiCunListFragment jiCunListFragment = new JiCunListFragment();
        FaHuoListFragment faHuoListFragment = new FaHuoListFragment();
        list.add(jiCunListFragment);
        list.add(faHuoListFragment);
        WaWaPagerAdapter adapter = new WaWaPagerAdapter(this, getSupportFragmentManager(), list);
        cb_banner.setAdapter(adapter);
        // A limit of 2 keeps both pages' fragments alive, so switching tabs does not recreate
        // them.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        cb_banner.setCurrentItem(mIndex);
        // Only indexes 0 and 1 set the label colors here; any other index leaves them as the
        // layout set them.
        if (mIndex == 0) {
            onFanSelected();
        } else if (mIndex == 1) {
            onFavSelected();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        underline = findViewById(R.id.underline);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        tv_fav = (TextView) findViewById(R.id.tv_fav);
        tv_fan = (TextView) findViewById(R.id.tv_fan);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_fan.setOnClickListener(this);
        tv_fav.setOnClickListener(this);

        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The underline moves by the scroll position times the offset DisplayUtils gives
                // for the two tabs. For example, position 0 with positionOffset 0.5 puts it
                // halfway between them.
                underline.setTranslationX((position + positionOffset) * DisplayUtils.getOffsetX(tv_fav, tv_fan));
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        onFanSelected();
                        break;
                    case 1:
                        onFavSelected();
                        break;
                }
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
            case R.id.iv_back:
                finish();
                break;
            // tv_fav selects page 1 and tv_fan selects page 0, matching onPageSelected's mapping.
            case R.id.tv_fav:
                cb_banner.setCurrentItem(1);
                break;
            case R.id.tv_fan:
                cb_banner.setCurrentItem(0);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJiCunToShop(JiCunToShopData data) {
        // MYWAWA comes from the exchange success dialog in JiCunListFragment. The screen closes at
        // once, and PERSONAL is posted 250 ms later for other subscribers. This method ignores
        // PERSONAL.
        if (data.tag == JiCunToShopData.MYWAWA) {
            finish();
            mHandler.sendEmptyMessageDelayed(0, 250);
        }
    }

    /**
     * Page 0 colors: tv_fan highlighted and tv_fav dimmed; onFavSelected is the reverse.
     */
    private void onFanSelected() {
        tv_fan.setTextColor(tColorOn);
        tv_fav.setTextColor(tColorNo);
    }

    private void onFavSelected() {
        tv_fan.setTextColor(tColorNo);
        tv_fav.setTextColor(tColorOn);
    }

    /**
     * Adds nothing to BaseBannerFragmentAdapter beyond fixing the element type to BaseFragment.
     */
    private class WaWaPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public WaWaPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(context, fm, list);
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a pending message does not keep it
     * strongly reachable. If the activity has been collected, the message is dropped and nothing
     * is posted.
     */
    private class WaWaHandler extends Handler {
        private WeakReference<MyWaWaActivity> activityRef;

        public WaWaHandler(MyWaWaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                MyWaWaActivity activity = activityRef.get();
                if (activity != null) {
                    activity.handleMessage(msg);
                }
            }
        }
    }

    /**
     * what 0 is the delayed follow-up from onJiCunToShop and posts PERSONAL.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                EventBus.getDefault().post(new JiCunToShopData(JiCunToShopData.PERSONAL));
                break;
        }
    }
}
