package com.bratetix.onetwo.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.found.FoundActivity;
import com.bratetix.onetwo.module.home.focus.FocusInHomeFragment;
import com.bratetix.onetwo.module.home.hot.AttentToHotEvent;
import com.bratetix.onetwo.module.home.hot.HotInHomeFragment;
import com.bratetix.onetwo.module.home.hot.HotScrollEvent;
import com.bratetix.onetwo.module.home.near.NearInHomeFragment;
import com.bratetix.onetwo.module.home.near.NewScrollEvent;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.PersonalActivity;
import com.bratetix.onetwo.module.shop.ShopActivity;
import com.bratetix.onetwo.module.user.search.SearchToVipEvent;
import com.bratetix.onetwo.net.BitmapCache;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home tab of the MainActivity family (home, found, shop, personal). Its pages are the followed,
 * hot and new live lists, switched by the top titles or by swiping; it opens on the hot list.
 */
public class HomeActivity extends MainBaseActivity {

    private static final int PAGE_FOCUS = 0;
    private static final int PAGE_HOT = 1;
    private static final int PAGE_NEW = 2;

    /**
     * MainTag.HOME is posted before the start, so the shell's bottom bar shows the home tab.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.HOME));
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView iv_plus;

    private TextView tv_focus;
    private TextView tv_hot;
    private TextView tv_new;
    private ConvenientBanner cb_home;

    private int textColorNo;
    private int textColorOn;

    private HotScrollEvent hotScrollEvent;
    private NewScrollEvent newScrollEvent;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate so no event posted during creation is missed.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_plus = (ImageView) findViewById(R.id.iv_plus);

        tv_focus = (TextView) findViewById(R.id.tv_focus);
        tv_hot = (TextView) findViewById(R.id.tv_hot);
        tv_new = (TextView) findViewById(thirdTitleId());
        cb_home = (ConvenientBanner) findViewById(R.id.cb_home);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        iv_plus.setImageBitmap(BitmapCache.get(R.drawable.main_start));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // homeLL scrolls the lists back to the top instead of navigating.
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);

        tv_focus.setOnClickListener(this);
        tv_hot.setOnClickListener(this);
        tv_new.setOnClickListener(this);
        cb_home.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onSelectedPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        textColorNo = getResources().getColor(R.color.shop_top_txt_no);
        textColorOn = getResources().getColor(R.color.shop_top_txt_on);
        // The order of the adds fixes the page positions PAGE_FOCUS, PAGE_HOT and PAGE_NEW.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new FocusInHomeFragment());
        fragments.add(new HotInHomeFragment());
        fragments.add(newThirdPage());
        cb_home.setAdapter(new FragmentAdapter(this, getSupportFragmentManager(), fragments));
        // Three pages with a limit of 3 keep every list alive while swiping.
        cb_home.getViewPager().setOffscreenPageLimit(3);
        selectPage(PAGE_HOT);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == thirdTitleId()) {
            selectPage(PAGE_NEW);
            return;
        }
        switch (v.getId()) {
            case R.id.tv_focus:
                selectPage(PAGE_FOCUS);
                break;
            case R.id.tv_hot:
                selectPage(PAGE_HOT);
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                scrollListToTop();
                break;
            case R.id.foundLL:
            case R.id.shopLL:
            case R.id.personalLL:
                openTab(v.getId());
                break;
        }
    }

    /**
     * The third page and its title; Home1Activity shows the nearby list there.
     */
    protected BaseFragment newThirdPage() {
        return new NearInHomeFragment();
    }

    protected int thirdTitleId() {
        return R.id.tv_new;
    }

    /**
     * The other tabs start their screen and finish this one, so tab screens don't stack.
     */
    protected void openTab(int id) {
        if (id == R.id.foundLL) {
            FoundActivity.startFrom(this);
        } else if (id == R.id.shopLL) {
            ShopActivity.startFrom(this);
        } else {
            // A guest goes to login and this screen stays open.
            if (App.getApp().getUserInfo() == null) {
                LoginActivity.startFrom(this, null);
                return;
            }
            PersonalActivity.startFrom(this);
        }
        finish();
    }

    /**
     * Moves the pager and colours the titles at once, since onPageSelected does not fire for the
     * page already showing.
     */
    private void selectPage(int position) {
        cb_home.setCurrentItem(position);
        onSelectedPage(position);
    }

    /**
     * Leaves exactly one title in textColorOn.
     */
    private void onSelectedPage(int position) {
        tv_focus.setTextColor(position == PAGE_FOCUS ? textColorOn : textColorNo);
        tv_hot.setTextColor(position == PAGE_HOT ? textColorOn : textColorNo);
        tv_new.setTextColor(position == PAGE_NEW ? textColorOn : textColorNo);
    }

    /**
     * Posts both scroll events, each reused once created; the hot and new lists react.
     */
    private void scrollListToTop() {
        if (hotScrollEvent == null) {
            hotScrollEvent = new HotScrollEvent();
        }
        EventBus.getDefault().post(hotScrollEvent);

        if (newScrollEvent == null) {
            newScrollEvent = new NewScrollEvent();
        }
        EventBus.getDefault().post(newScrollEvent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The empty followed list offers the hot list instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void attentionToHot(AttentToHotEvent event) {
        selectPage(PAGE_HOT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchToVip(SearchToVipEvent event) {
        // Only SEARCH_TO_HOME opens the VIP page of the shop.
        if (event.tag == SearchToVipEvent.SEARCH_TO_HOME) {
            ShopActivity.startFrom(this, 2);
            finish();
        }
    }
}
