/*
 * Shows three record fragments (ChargeRecordFragment, SendListFragment, ReceiveListFragment) as
 * pages of a ConvenientBanner, with a row of title texts above them. startFrom puts the wanted
 * page index in the "position" extra, onGetIntent reads it into mIndex, and afterOnCreate builds
 * the pages and jumps to that index. Tapping a title only moves the banner to its page, and the
 * page-change listener's onPageSelected recolours the titles. Page indices 0, 1 and 2 therefore
 * tie together the fragment list, the show methods and changeTopTextColor.
 */
package com.bratetix.onetwo.module.personal.record;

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
import com.bratetix.onetwo.module.personal.record.charge.ChargeRecordFragment;
import com.bratetix.onetwo.module.personal.record.receive.ReceiveListFragment;
import com.bratetix.onetwo.module.personal.record.send.SendListFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * 余额明细记录3个tab Activity
 */
public class BalanceRecord1Activity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_receive;
    private TextView tv_send;
    private TextView tv_charge;
    private int mIndex;
    private String mUserId;
    private ConvenientBanner cb_banner;

    private int txtColorOn;
    private int txtColorNo;

    /**
     * With a null intent a fresh one is built with no extras, so onGetIntent falls back to
     * position 0 and the first page opens. A given intent keeps its extras and is only retargeted
     * at this activity, so a caller can set "position" on it beforehand.
     */
    public static void startFrom(Context ctx, Intent intent) {
        if (intent == null) {
            intent = new Intent(ctx, BalanceRecord1Activity.class);
        } else {
            intent.setClass(ctx, BalanceRecord1Activity.class);
        }
        ctx.startActivity(intent);
    }

    /**
     * The position goes into the "position" extra; for example, startFrom(ctx, 2) makes mIndex 2,
     * which selects page 2 and highlights tv_receive.
     */
    public static void startFrom(Context ctx, int position) {
        Intent intent = new Intent(ctx, BalanceRecord1Activity.class);
        intent.putExtra("position", position);
        ctx.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_balancerecord1);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // A missing extra gives 0, the first page.
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both colours are read once here and reused by every later changeTopTextColor call.
        txtColorOn = getResources().getColor(R.color.record_top_txt_on);
        txtColorNo = getResources().getColor(R.color.record_top_txt_no);

        // The order of this list fixes the page indices. It must match changeTopTextColor and the
        // showXxxFragment methods.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        ChargeRecordFragment chargeRecordFragment = new ChargeRecordFragment();
        SendListFragment sendListFragment = new SendListFragment();
        ReceiveListFragment receiveListFragment = new ReceiveListFragment();
        fragments.add(chargeRecordFragment);
        fragments.add(sendListFragment);
        fragments.add(receiveListFragment);
        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(this, getSupportFragmentManager(), fragments);
        // cb_banner must already be set by onFindView, or this call would fail on a null field.
        cb_banner.setAdapter(bannerPagerAdapter);
        // ViewPager keeps pages alive up to this many steps from the current one, and with three
        // pages that covers every page, so switching tabs does not rebuild a page once created.
        cb_banner.getViewPager().setOffscreenPageLimit(3);

        // Each branch moves the banner and recolours the titles directly, so the right title is
        // lit even before any page-change callback arrives. An mIndex outside 0..2 matches no
        // branch, leaving the banner on its default page and every title in its layout colour.
        if (mIndex == 0) {
            showChargeFragment();
            changeTopTextColor(0);
        } else if (mIndex == 1) {
            showSendFragment();
            changeTopTextColor(1);
        } else if (mIndex == 2) {
            showReceiveFragment();
            changeTopTextColor(2);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // Runs the lookups that afterOnCreate and onSetListener depend on; a null here would
        // surface there as a NullPointerException.
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_charge = (TextView) findViewById(R.id.tv_charge);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_charge.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        tv_receive.setOnClickListener(this);

        // This listener is the only place a page change recolours the titles, whether it comes
        // from a swipe or from a title tap.
        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeTopTextColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tab cases only call setCurrentItem; the title colours follow through onPageSelected,
        // not here.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_charge:
                showChargeFragment();
                break;
            case R.id.tv_send:
                showSendFragment();
                break;
            case R.id.tv_receive:
                showReceiveFragment();
                break;
        }
    }

    /**
     * Exactly one title gets txtColorOn and the other two get txtColorNo; any position other than
     * 0, 1 or 2 leaves every colour unchanged.
     */
    private void changeTopTextColor(int position) {
        switch (position) {
            case 0:
                tv_charge.setTextColor(txtColorOn);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorNo);
                break;
            case 1:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorOn);
                tv_receive.setTextColor(txtColorNo);
                break;
            case 2:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorOn);
                break;
        }
    }

    /**
     * The index passed here must match this fragment's place in the list built in afterOnCreate.
     */
    private void showChargeFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showSendFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showReceiveFragment() {
        cb_banner.setCurrentItem(2);
    }

    /**
     * Adds nothing to BaseBannerFragmentAdapter; it only fixes the element type to BaseFragment.
     */
    private class BannerPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public BannerPagerAdapter(Context ctx, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(ctx, fm, list);
        }
    }
}
