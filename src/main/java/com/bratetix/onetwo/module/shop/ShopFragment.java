/*
 * Hosts three shop pages in a ConvenientBanner pager with a row of three title tabs. afterOnCreate
 * builds the pages in a fixed order (ZuoJia list, LiangHao list, VIP list), attaches them through
 * the child fragment manager and keeps all of them alive. Titles and pages stay in sync in two
 * directions: a title tap moves the pager, and the page-change listener recolors the titles. The
 * starting page comes from mIndex, with 0 and 1 mapping to the first two pages and every other
 * value to the VIP page. The two title colors must be loaded before any recoloring method runs.
 */
package com.bratetix.onetwo.module.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.lianghao.LiangHaoListFragment;
import com.bratetix.onetwo.module.vip.VipList2Fragment;
import com.bratetix.onetwo.module.zuojia.ZuoJiaListFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * Suppressed because of the index constructor; if the system recreates this fragment through the
 * no-argument constructor, mIndex stays 0 and the first page opens.
 */
@SuppressLint("ValidFragment")
public class ShopFragment extends BaseFragment {

    private ConvenientBanner cb_shop;
    /**
     * Starting page chosen by the hosting activity.
     */
    private int mIndex;

    public ShopFragment(int index) {
        mIndex = index;
    }

    /**
     * Leaves mIndex at its default 0.
     */
    public ShopFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_shop);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Loaded before the onSelected calls below use them; until then both fields hold 0.
        textColorNo = getResources().getColor(R.color.shop_top_txt_no);
        textColorOn = getResources().getColor(R.color.shop_top_txt_on);
        // List order fixes page positions (0 ZuoJia, 1 LiangHao, 2 VIP), which selecte* and
        // onPageSelected rely on.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        ZuoJiaListFragment zuoJiaListFragment = new ZuoJiaListFragment();
        LiangHaoListFragment liangHaoListFragment = new LiangHaoListFragment();
        VipList2Fragment vipListFragment = new VipList2Fragment();
        fragments.add(zuoJiaListFragment);
        fragments.add(liangHaoListFragment);
        fragments.add(vipListFragment);
        // The child fragment manager is used because the pages are nested inside this fragment.
        ShopPagerAdapter adapter = new ShopPagerAdapter(getActivity(), getChildFragmentManager(), fragments);
        cb_shop.setAdapter(adapter);
        // A limit of 3 is more than the two neighbours any page can have, so none of the three
        // pages is destroyed when swiping.
        cb_shop.getViewPager().setOffscreenPageLimit(3);

        // Page and title colors are both set here, so the titles match even if no page-change
        // event fires at startup. For example, mIndex 2 or 9 takes the else branch and shows VIP.
        if (mIndex == 0) {
            selecteZuojia();
            onSelectedZuojia();
        } else if (mIndex == 1) {
            selecteLianghao();
            onSelectedLianghao();
        } else {
            selecteVIP();
            onSelectedVIP();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private TextView tv_zuojia;
    private TextView tv_lianghao;
    private TextView tv_vip;

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        cb_shop = (ConvenientBanner) findViewById(R.id.cb_shop);
        tv_zuojia = (TextView) findViewById(R.id.tv_zuojia);
        tv_lianghao = (TextView) findViewById(R.id.tv_lianghao);
        tv_vip = (TextView) findViewById(R.id.tv_vip);
    }

    private int textColorNo;
    private int textColorOn;

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_zuojia.setOnClickListener(this);
        tv_lianghao.setOnClickListener(this);
        tv_vip.setOnClickListener(this);
        // Only onPageSelected has work; any position other than 0 or 1 is treated as the VIP page.
        cb_shop.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    onSelectedZuojia();
                } else if (position == 1) {
                    onSelectedLianghao();
                } else {
                    onSelectedVIP();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Taps only move the pager; coloring the titles is left to the page-change listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_zuojia:
                selecteZuojia();
                break;
            case R.id.tv_lianghao:
                selecteLianghao();
                break;
            case R.id.tv_vip:
                selecteVIP();
                break;
        }
    }

    /**
     * Exactly one title gets the "on" color; the other two are reset, so no stale highlight
     * remains.
     */
    private void onSelectedZuojia() {
        tv_zuojia.setTextColor(textColorOn);
        tv_lianghao.setTextColor(textColorNo);
        tv_vip.setTextColor(textColorNo);
    }

    private void onSelectedLianghao() {
        tv_zuojia.setTextColor(textColorNo);
        tv_lianghao.setTextColor(textColorOn);
        tv_vip.setTextColor(textColorNo);
    }

    private void onSelectedVIP() {
        tv_zuojia.setTextColor(textColorNo);
        tv_lianghao.setTextColor(textColorNo);
        tv_vip.setTextColor(textColorOn);
    }

    /**
     * These positions must match the order the fragments were added in afterOnCreate.
     */
    private void selecteZuojia() {
        cb_shop.setCurrentItem(0);
    }

    private void selecteLianghao() {
        cb_shop.setCurrentItem(1);
    }

    private void selecteVIP() {
        cb_shop.setCurrentItem(2);
    }


    /**
     * Adds nothing to the base banner adapter; it only fixes the element type to BaseFragment.
     */
    private class ShopPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {


        public ShopPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(context, fm, list);
        }


    }
}
