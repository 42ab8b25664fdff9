/*
 * Hosts a two-page swipeable pager with ReceiveRankFragment first and SendRankFragment second,
 * with a pair of tab labels above it. Tapping a tab row moves the pager, and the pager's
 * page-selected callback restyles the labels, so taps and swipes both end in changeTopTextSize.
 * afterOnCreate depends on onFindView having already filled cb_banner and the label fields. It
 * also loads the label sizes and colors from resources before the first restyle.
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
import com.bratetix.onetwo.module.rank.receive.ReceiveRankFragment;
import com.bratetix.onetwo.module.rank.send.SendRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * 收到，送出
 */
public class Rank1Activity extends BaseActivity {
    private TextView tv_receive;
    private TextView tv_send;
    private ImageView iv_back;
    private RelativeLayout receiveRL;
    private RelativeLayout sendRL;
    private ConvenientBanner cb_banner;

    /**
     * Placeholder size and color values. afterOnCreate replaces all four with resource values
     * before it calls changeTopTextSize, so these literals only take effect if the labels are
     * restyled before that point.
     */
    private float textSizeLarge = 18f;
    private float textSizeNormal = 16f;
    private int textColorLarge = 0;
    private int textColorNormal = 1;

    /**
     * Retargets the caller's intent at this activity and keeps any extras it already carries. A
     * null intent is replaced by a plain one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, Rank1Activity.class);
        } else {
            intent.setClass(context, Rank1Activity.class);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rank1);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        ArrayList<BaseFragment> list = new ArrayList<>();
        BaseFragment receiveRankFragment = new ReceiveRankFragment();
        BaseFragment sendRankFragment = new SendRankFragment();
        list.add(receiveRankFragment);
        list.add(sendRankFragment);

        Rank1PagerAdapter adapter = new Rank1PagerAdapter(this, getSupportFragmentManager(), list);
        cb_banner.setAdapter(adapter);
        // A ViewPager offscreen limit of n keeps n pages alive on each side of the current one.
        // With two pages, a limit of 2 keeps both fragments attached, so switching tabs never
        // recreates a page.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        // getDimension returns pixels, which is why changeTopTextSize passes COMPLEX_UNIT_PX. The
        // plain setTextSize(float) would read the value as sp and scale it a second time.
        textSizeNormal = getResources().getDimension(R.dimen.rank_top_txt_no);
        textSizeLarge = getResources().getDimension(R.dimen.rank_top_txt_on);
        textColorLarge = getResources().getColor(R.color.rank_top_txt_on);
        textColorNormal = getResources().getColor(R.color.rank_top_txt_no);

        // Selects page 0 and styles its label directly instead of relying on a page-change
        // callback for the first selection.
        showReceiveFragment();
        changeTopTextSize(0);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        this.tv_receive = (TextView) findViewById(R.id.tv_receive);
        this.tv_send = (TextView) findViewById(R.id.tv_send);
        this.iv_back = (ImageView) findViewById(R.id.iv_back);
        this.receiveRL = (RelativeLayout) findViewById(R.id.receiveRL);
        this.sendRL = (RelativeLayout) findViewById(R.id.sendRL);
        this.cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        receiveRL.setOnClickListener(this);
        sendRL.setOnClickListener(this);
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
            case R.id.receiveRL:
                showReceiveFragment();
                break;
            case R.id.sendRL:
                showSendFragment();
                break;
        }
    }

    /**
     * Enlarges and colors the label of the selected page and resets the other label. Position 0 is
     * the receive tab and 1 the send tab; any other value leaves both labels as they were.
     */
    private void changeTopTextSize(int position) {
        switch (position) {
            case 0:
                tv_receive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_receive.setTextColor(textColorLarge);
                tv_send.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_send.setTextColor(textColorNormal);
                break;
            case 1:
                tv_send.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                tv_send.setTextColor(textColorLarge);
                tv_receive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                tv_receive.setTextColor(textColorNormal);
                break;
        }
    }

    private void showReceiveFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showSendFragment() {
        cb_banner.setCurrentItem(1);
    }

    /**
     * Adds no behavior of its own; it only fixes BaseBannerFragmentAdapter's element type to
     * BaseFragment.
     */
    private class Rank1PagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public Rank1PagerAdapter(Context context, FragmentManager manager, ArrayList<BaseFragment> list) {
            super(context, manager, list);
        }
    }
}
