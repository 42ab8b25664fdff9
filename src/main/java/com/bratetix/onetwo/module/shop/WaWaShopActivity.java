/*
 * Shows a two-page doll-machine shop: page 0 is the points exchange mall, titled by tv_fan, and
 * page 1 is the exchange list, titled by tv_fav. startFrom posts MainTag.SHOP on EventBus and
 * launches the activity, optionally with a "position" extra that onGetIntent stores in mIndex.
 * afterOnCreate loads the title colors, attaches both pages through the support fragment manager
 * and opens page mIndex directly. An underline view slides with pager scrolling, and the titles
 * recolor on page selection. Bottom-bar cells lead to the doll-machine home, Rank2Activity or the
 * personal screen, finishing this activity each time except when login is required.
 */
package com.bratetix.onetwo.module.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bratetix.onetwo.module.rank.Rank2Activity;
import com.bratetix.onetwo.module.shop.wawa.fnz.WaWaDuiHuanFragment;
import com.bratetix.onetwo.module.shop.wawa.jifen.WaWaShopFragment;

import java.util.ArrayList;

import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;

import org.greenrobot.eventbus.EventBus;

/**
 * 抓娃娃商店
 */
public class WaWaShopActivity extends MainBaseActivity {
    /**
     * Starting page, 0 when no "position" extra is present.
     */
    private int mIndex;

    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, WaWaShopActivity.class);
        context.startActivity(intent);
    }

    /**
     * Meant for 0 or 1. Other values go straight to setCurrentItem, and neither title is
     * highlighted at start.
     */
    public static void startFrom(Context context, int index) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, WaWaShopActivity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawashop);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Loaded before onFanSelected or onFavSelected below can use them.
        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        WaWaShopFragment shopFragment = new WaWaShopFragment();//积分兑换商城
        WaWaDuiHuanFragment duiHuanFragment = new WaWaDuiHuanFragment();//兑换列表
        // Adding order sets positions: 0 is the points mall (tv_fan) and 1 is the exchange list
        // (tv_fav).
        fragments.add(shopFragment);
        fragments.add(duiHuanFragment);
        WaWaPagerAdapter adapter = new WaWaPagerAdapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(adapter);
        // Two pages fit easily within this limit, so neither is torn down when switching.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        // Unlike ShopFragment, the index is used as the page position without mapping.
        cb_banner.setCurrentItem(mIndex);

        // Colors are set here as well as in the listener, so the initial titles match the opening
        // page.
        if (mIndex == 0) {
            onFanSelected();
        } else if (mIndex == 1) {
            onFavSelected();
        }
    }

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

    /**
     * Indicator slid horizontally under the titles while the pager scrolls.
     */
    private View underline;
    private ConvenientBanner cb_banner;
    private TextView tv_fav;
    private TextView tv_fan;

    private int tColorOn;
    private int tColorNo;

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

        underline = findViewById(R.id.underline);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        tv_fav = (TextView) findViewById(R.id.tv_fav);
        tv_fan = (TextView) findViewById(R.id.tv_fan);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        // foundLL is never given a listener, and shopLL here leads to the ranking screen.
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        tv_fan.setOnClickListener(this);
        tv_fav.setOnClickListener(this);
        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Translation equals the fractional page position times the spacing
                // DisplayUtils.getOffsetX gives for the two titles. Halfway from page 0 to 1 (0 +
                // 0.5) the underline sits at half that spacing, and on page 1 it sits at the full
                // spacing.
                underline.setTranslationX((position + positionOffset) * DisplayUtils.getOffsetX(tv_fav, tv_fan));
            }

            @Override
            public void onPageSelected(int position) {
                // Positions other than 0 and 1 leave the title colors unchanged.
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
            // Title taps only move the pager; the listener above does the recoloring.
            case R.id.tv_fan:
                cb_banner.setCurrentItem(0);
                break;
            case R.id.tv_fav:
                cb_banner.setCurrentItem(1);
                break;
            case R.id.homeLL://抓娃娃主页
                ZhuaWaWaActivity.startFrom(this);
                finish();
                break;
            // The shop cell of this bottom bar opens Rank2Activity.
            case R.id.shopLL:
                Rank2Activity.startFrom(this);
                finish();
                break;

            case R.id.personalLL:
                // Without user info the login screen opens and this activity is kept, so
                // Personal2Activity is not started.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                    return;
                }
                Personal2Activity.startFrom(this);
                finish();
                break;
        }
    }


    /**
     * Uses the base banner adapter unchanged, with BaseFragment as the page type.
     */
    private class WaWaPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {


        public WaWaPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(context, fm, list);
        }

    }

    /**
     * Highlights the points-mall title; onFavSelected is its mirror for the exchange-list page.
     */
    private void onFanSelected() {
        tv_fan.setTextColor(tColorOn);
        tv_fav.setTextColor(tColorNo);
    }

    private void onFavSelected() {
        tv_fan.setTextColor(tColorNo);
        tv_fav.setTextColor(tColorOn);
    }
}
