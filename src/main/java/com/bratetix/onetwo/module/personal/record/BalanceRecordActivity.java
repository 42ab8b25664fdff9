/*
 * Shows four record fragments (ChargeRecordFragment, SendListFragment, ReceiveListFragment,
 * GameRecordFragment) as pages of a ConvenientBanner, with one title text per page. The launch
 * position arrives in the "position" extra, onGetIntent stores it in mIndex, and afterOnCreate
 * builds the pages, attaches the adapter and jumps to that page. Taps on a title move the banner
 * through the matching show method, while onPageSelected from the page-change listener keeps
 * exactly one title in the highlight colour. The fragment list order, the show methods, the
 * onClick cases and changeTopTextColor all share the same indices 0 to 3.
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
import com.bratetix.onetwo.module.personal.record.game.GameRecordFragment;
import com.bratetix.onetwo.module.personal.record.receive.ReceiveListFragment;
import com.bratetix.onetwo.module.personal.record.send.SendListFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * 个人中心->余额记录
 * 余额明细
 */
public class BalanceRecordActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_receive;
    private TextView tv_send;
    private TextView tv_charge;
    private TextView tv_game;
    private int mIndex;
    private String mUserId;
    private ConvenientBanner cb_banner;

    private int txtColorOn;
    private int txtColorNo;

    /**
     * A null intent becomes a new one without extras, so the activity opens on page 0. A non-null
     * intent is retargeted to this class with its extras kept, which lets the caller choose the
     * page through "position".
     */
    public static void startFrom(Context ctx, Intent intent) {
        if (intent == null) {
            intent = new Intent(ctx, BalanceRecordActivity.class);
        } else {
            intent.setClass(ctx, BalanceRecordActivity.class);
        }
        ctx.startActivity(intent);
    }

    /**
     * For example, startFrom(ctx, 3) stores 3, and afterOnCreate then calls showGameFragment and
     * lights tv_game.
     */
    public static void startFrom(Context ctx, int position) {
        Intent intent = new Intent(ctx, BalanceRecordActivity.class);
        intent.putExtra("position", position);
        ctx.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_balancerecord);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Without the extra, mIndex is 0, the first page.
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txtColorOn = getResources().getColor(R.color.record_top_txt_on);
        txtColorNo = getResources().getColor(R.color.record_top_txt_no);

        // The order of this list fixes the page indices 0..3. A new tab needs a matching case in
        // changeTopTextColor, in onClick and in the initial selection below.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        ChargeRecordFragment chargeRecordFragment = new ChargeRecordFragment();
        SendListFragment sendListFragment = new SendListFragment();
        ReceiveListFragment receiveListFragment = new ReceiveListFragment();
        GameRecordFragment gameRecordFragment = new GameRecordFragment();
        fragments.add(chargeRecordFragment);
        fragments.add(sendListFragment);
        fragments.add(receiveListFragment);
        fragments.add(gameRecordFragment);
        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(this, getSupportFragmentManager(), fragments);
        cb_banner.setAdapter(bannerPagerAdapter);
        // With four pages a limit of 4 keeps all of them alive in the ViewPager once created, so
        // swiping back and forth does not recreate any page.
        cb_banner.getViewPager().setOffscreenPageLimit(4);

        // Moving the page and recolouring the titles are both done here rather than left to
        // onPageSelected. An mIndex outside 0..3 selects nothing, so the banner stays on its
        // default page with no title recoloured by this code.
        if (mIndex == 0) {
            showChargeFragment();
            changeTopTextColor(0);
        } else if (mIndex == 1) {
            showSendFragment();
            changeTopTextColor(1);
        } else if (mIndex == 2) {
            showReceiveFragment();
            changeTopTextColor(2);
        } else if (mIndex == 3) {
            showGameFragment();
            changeTopTextColor(3);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_charge = (TextView) findViewById(R.id.tv_charge);
        // tv_game exists only in this layout; changeTopTextColor and onSetListener use it, so
        // activity_balancerecord must contain R.id.tv_game.
        tv_game = (TextView) findViewById(R.id.tv_game);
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
        // All four titles and the back icon route to this activity's onClick.
        tv_game.setOnClickListener(this);
        tv_charge.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        tv_receive.setOnClickListener(this);

        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and title taps both end here, so the highlight always follows the page
                // actually shown.
                changeTopTextColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Title taps only change the page; the highlight is updated afterwards by the page-change
        // listener.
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
            case R.id.tv_game:
                showGameFragment();
                break;
        }
    }

    /**
     * Each case sets one title to txtColorOn and the remaining three to txtColorNo, and a position
     * outside 0..3 changes nothing.
     */
    private void changeTopTextColor(int position) {
        switch (position) {
            case 0:
                tv_charge.setTextColor(txtColorOn);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorNo);
                tv_game.setTextColor(txtColorNo);
                break;
            case 1:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorOn);
                tv_receive.setTextColor(txtColorNo);
                tv_game.setTextColor(txtColorNo);
                break;
            case 2:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorOn);
                tv_game.setTextColor(txtColorNo);
                break;
            case 3:
                tv_charge.setTextColor(txtColorNo);
                tv_send.setTextColor(txtColorNo);
                tv_receive.setTextColor(txtColorNo);
                tv_game.setTextColor(txtColorOn);
                break;
        }
    }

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
     * Index 3 is the last entry added in afterOnCreate; reordering that list would make this open
     * a different page.
     */
    private void showGameFragment() {
        cb_banner.setCurrentItem(3);
    }

    /**
     * Only passes its arguments to BaseBannerFragmentAdapter and fixes the element type to
     * BaseFragment.
     */
    private class BannerPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public BannerPagerAdapter(Context ctx, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(ctx, fm, list);
        }
    }
}
