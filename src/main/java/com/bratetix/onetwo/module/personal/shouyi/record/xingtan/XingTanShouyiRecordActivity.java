/*
 * Shows a two-page swipeable screen: page 0 is an XingTanUserListFragment and page 1 an
 * XingTanShouyiRecordFragment, with tv_fan and tv_fav acting as tabs for those pages. A tab click
 * moves the banner to its page, and the banner's page-change listener recolors the tabs and slides
 * the underline, so clicks and swipes end in the same selection state. Views are found in
 * onFindView, the pager and colors are set up in afterOnCreate, and listeners are attached in
 * onSetListener.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.xingtan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;

import java.util.ArrayList;

import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;

public class XingTanShouyiRecordActivity extends BaseActivity {


    private ImageView iv_back;
    private TextView tv_fan, tv_fav;
    private View underline;

    private ConvenientBanner cb_banner;

    /**
     * Text colors for the selected and unselected tab, loaded once in afterOnCreate and read by
     * onFanSelected and onFavSelected.
     */
    private int tColorOn, tColorNo;


    /**
     * Reuses the caller's Intent when one is given, so its extras reach this screen, and only
     * retargets its class; a null Intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, XingTanShouyiRecordActivity.class);
        } else {
            intent.setClass(context, XingTanShouyiRecordActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_xingtanshouyirecord);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {


        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);

        ArrayList<BaseFragment> pages = new ArrayList<>();

        XingTanUserListFragment userListFragment = new XingTanUserListFragment();
        XingTanShouyiRecordFragment recordFragment = new XingTanShouyiRecordFragment();

        // List order fixes the page indices used by the listener and click handler: 0 is the user
        // list, 1 the record list.
        pages.add(userListFragment);
        pages.add(recordFragment);

        RecordPagerAdapter pagerAdapter = new RecordPagerAdapter(this, getSupportFragmentManager(), pages);
        cb_banner.setAdapter(pagerAdapter);

        // With only two pages, a limit of 2 keeps both fragments alive, so swiping back does not
        // recreate either one.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        cb_banner.setCurrentItem(0);
        // Colors are applied directly here instead of waiting for the page-change listener to
        // report page 0.
        onFanSelected();

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        iv_back = (ImageView) findViewById(R.id.iv_back);
        underline = (View) findViewById(R.id.underline);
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
            public void onPageSelected(int position) {
                // Any position other than 0 or 1 leaves the tab colors unchanged.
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
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // position + offset runs from 0 to 1 as the user swipes from the first page to the
                // second, scaling the value DisplayUtils.getOffsetX gives for the two tabs; e.g.
                // if that is 200 px, position 0 with offset 0.5 puts the underline 100 px to the
                // right.
                underline.setTranslationX(
                        (position + offset) * DisplayUtils.getOffsetX(tv_fav, tv_fan)
                );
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

            // Tab clicks only change the page; recoloring follows from onPageSelected.
            case R.id.tv_fan:
                cb_banner.setCurrentItem(0);
                break;


            case R.id.tv_fav:
                cb_banner.setCurrentItem(1);
                break;


        }
    }


    private void onFanSelected() {
        tv_fan.setTextColor(tColorOn);
        tv_fav.setTextColor(tColorNo);
    }

    private void onFavSelected() {
        tv_fan.setTextColor(tColorNo);
        tv_fav.setTextColor(tColorOn);
    }

    /**
     * Adds nothing to BaseBannerFragmentAdapter; it only fixes the item type to BaseFragment for
     * the page list.
     */
    private class RecordPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public RecordPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> data) {
            super(context, fm, data);
        }

    }


}
