/*
 * Hosts three ranking pages, week, activity and gift, in a swipeable pager with a matching row of
 * tab labels. Tab taps move the pager, and the pager's page-selected callback restyles the labels.
 * The add order in afterOnCreate fixes each tab's index: 0 is week, 1 is the ActionRankFragment
 * page behind the event tab, and 2 is gift. afterOnCreate relies on onFindView having filled the
 * view fields, and it reads the label sizes and colors from resources before the first restyle.
 */
package com.bratetix.onetwo.module.rank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.rank.action.ActionRankFragment;
import com.bratetix.onetwo.module.rank.gift.GiftRankFragment;
import com.bratetix.onetwo.module.rank.week.WeekRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * 周榜，活动榜，礼物榜
 */
public class RankActivity extends BaseActivity {
    private TextView tv_gift;
    private TextView tv_event;
    private TextView tv_week;

    private ImageView iv_back;
    private RelativeLayout eventRL;
    private RelativeLayout giftRL;
    private RelativeLayout weekRL;
    private ConvenientBanner cb_banner;

    /**
     * Placeholder values. afterOnCreate overwrites all four from resources before it calls
     * changeTopTextSize.
     */
    private float textSizeLarge = 18f;
    private float textSizeNormal = 16f;
    private int textColorLarge = 0;
    private int textColorNormal = 1;

    /**
     * Retargets a supplied intent at this activity and keeps its extras. A null intent is replaced
     * by a new one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RankActivity.class);
        } else {
            intent.setClass(context, RankActivity.class);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rank);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        ArrayList<BaseFragment> list = new ArrayList<>();
        // This WeekRankFragment comes from the rank.week package, not the rank2 class used by
        // Rank2Activity.
        BaseFragment weekRankFragment = new WeekRankFragment();
        BaseFragment actionRankFragment = new ActionRankFragment();
        BaseFragment giftRankFragment = new GiftRankFragment();
        list.add(weekRankFragment);
        list.add(actionRankFragment);
        list.add(giftRankFragment);

        RankPagerAdapter adapter = new RankPagerAdapter(this, getSupportFragmentManager(), list);
        cb_banner.setAdapter(adapter);
        // With three pages and a limit of 3, every page stays within reach of the current one, so
        // no page is destroyed while swiping.
        cb_banner.getViewPager().setOffscreenPageLimit(3);
        // getDimension yields pixels, which is why changeTopTextSize passes COMPLEX_UNIT_PX
        // instead of the default sp unit.
        textSizeNormal = getResources().getDimension(R.dimen.rank_top_txt_no);
        textSizeLarge = getResources().getDimension(R.dimen.rank_top_txt_on);
        textColorLarge = getResources().getColor(R.color.rank_top_txt_on);
        textColorNormal = getResources().getColor(R.color.rank_top_txt_no);

        // Opens on the week page and styles its label directly rather than depending on a
        // page-change callback for the first selection.
        showWeekFragment();
        changeTopTextSize(0);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        this.tv_gift = (TextView) findViewById(R.id.tv_gift);
        this.tv_event = (TextView) findViewById(R.id.tv_event);
        this.tv_week = (TextView) findViewById(R.id.tv_week);
        this.iv_back = (ImageView) findViewById(R.id.iv_back);
        this.eventRL = (RelativeLayout) findViewById(R.id.eventRL);
        this.giftRL = (RelativeLayout) findViewById(R.id.giftRL);
        this.weekRL = (RelativeLayout) findViewById(R.id.weekRL);
        this.cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        eventRL.setOnClickListener(this);
        giftRL.setOnClickListener(this);
        weekRL.setOnClickListener(this);
        this.iv_back.setOnClickListener(this);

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
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.weekRL:
                showWeekFragment();
                break;
            case R.id.eventRL:
                showEventFragment();
                break;
            case R.id.giftRL:
                showGiftFragment();
                break;
        }
    }

    /**
     * For the selected position, enlarges and colors one label and resets the other two; positions
     * outside 0 to 2 change nothing. Each case resets both other labels because the previous
     * selection could have been either of them.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_week.setTextColor(textColorLarge);
                tv_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_gift.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_event.setTextColor(textColorNormal);
                tv_gift.setTextColor(textColorNormal);
                break;
            case 1:
                tv_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_event.setTextColor(textColorLarge);
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_gift.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_week.setTextColor(textColorNormal);
                tv_gift.setTextColor(textColorNormal);
                break;
            case 2:
                tv_gift.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_gift.setTextColor(textColorLarge);
                tv_week.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_week.setTextColor(textColorNormal);
                tv_event.setTextColor(textColorNormal);
                break;
        }
    }

    /**
     * These three indices follow the add order in afterOnCreate. Reordering that list means
     * changing them and the cases in changeTopTextSize together.
     */
    private void showWeekFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showEventFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showGiftFragment() {
        cb_banner.setCurrentItem(2);
    }

    /**
     * Only fixes BaseBannerFragmentAdapter's element type to BaseFragment.
     */
    private class RankPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public RankPagerAdapter(Context context, FragmentManager manager, ArrayList<BaseFragment> list) {
            super(context, manager, list);
        }
    }
}
