/*
 * Shows one user's contributor rankings on three swipeable pages, day, month and total, with a tab
 * label above each. The user id comes from the bundle and is handed to each page fragment when
 * afterOnCreate builds them and selects the first page. Tapping a label moves the banner to its
 * page, and the page-change listener recolors the labels, so a swipe and a tap end with the same
 * highlight. Back taps are reported to an OnBackListener that the host supplies with setListener.
 */
package com.bratetix.onetwo.module.room.contribution;

import android.content.Context;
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
import com.bratetix.onetwo.module.rank.contribu.daylist.DayRankFragment;
import com.bratetix.onetwo.module.rank.contribu.monthlist.MonthRankFragment;
import com.bratetix.onetwo.module.rank.contribu.totallist.TotalRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

public class ContributionFragment extends BaseFragment {
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_total;
    private TextView tv_month;
    private TextView tv_day;

    private ConvenientBanner cb_banner;
    private LinearLayout parentLL;

    /**
     * Null until setListener is called; a back tap with no listener does nothing.
     */
    private ContributionFragment.OnBackListener listener;

    /**
     * Highlight and normal label colors, read once from resources in afterOnCreate.
     */
    private int txtColorOn;
    private int txtColorNo;
    /**
     * The pages read this value when they are built in afterOnCreate.
     */
    private String mUserId;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // A missing "userid" entry gives null, which is then passed on to all three pages.
        mUserId = bundle.getString("userid");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txtColorOn = getResources().getColor(R.color.contribu_top_txt_on);
        txtColorNo = getResources().getColor(R.color.contribu_top_txt_no);

        // Page order is day, month, total. The indexes 0, 1 and 2 used by changeTopTextColor and
        // the show methods depend on this order.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        DayRankFragment dayFragment = new DayRankFragment(mUserId);
        MonthRankFragment monthFragment = new MonthRankFragment(mUserId);
        TotalRankFragment totalFragment = new TotalRankFragment(mUserId);
        fragments.add(dayFragment);
        fragments.add(monthFragment);
        fragments.add(totalFragment);
        ContributionPagerAdapter adapter = new ContributionPagerAdapter(getActivity(), getChildFragmentManager(), fragments);
        cb_banner.setAdapter(adapter);
        // A limit of 3 covers every other page here, so with three pages none is destroyed while
        // swiping.
        cb_banner.getViewPager().setOffscreenPageLimit(3);
        showDayFragment();
        // The first label is colored directly, since moving to the page already shown need not
        // report a page selection to the listener.
        changeTopTextColor(0);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_month = (TextView) findViewById(R.id.tv_month);
        tv_day = (TextView) findViewById(R.id.tv_day);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
    }

    @Override
    protected void onInitViews(Bundle bundle) {
        super.onInitViews(bundle);
        // Title is the configured point name followed by a fixed string resource.
        tv_title.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_day.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_total.setOnClickListener(this);
        // A click listener makes the container clickable, so taps on its empty area are consumed
        // here; onClick has no case for it, so nothing else follows.
        parentLL.setOnClickListener(this);

        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the labels in step with swipes as well as with the taps that call
                // setCurrentItem.
                changeTopTextColor(position);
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
                if (listener != null) {
                    listener.onBackClick();
                }
                break;
            case R.id.tv_day:
                showDayFragment();
                break;
            case R.id.tv_month:
                showMonthFragment();
                break;
            case R.id.tv_total:
                showTotalFragment();
                break;
        }
    }

    /**
     * For positions 0 to 2 exactly one label gets the highlight color; any other position leaves
     * the colors unchanged.
     */
    private void changeTopTextColor(int position) {
        switch (position) {
            case 0:
                tv_day.setTextColor(txtColorOn);
                tv_month.setTextColor(txtColorNo);
                tv_total.setTextColor(txtColorNo);
                break;
            case 1:
                tv_day.setTextColor(txtColorNo);
                tv_month.setTextColor(txtColorOn);
                tv_total.setTextColor(txtColorNo);
                break;
            case 2:
                tv_day.setTextColor(txtColorNo);
                tv_month.setTextColor(txtColorNo);
                tv_total.setTextColor(txtColorOn);
                break;
        }
    }

    private void showDayFragment() {
        cb_banner.setCurrentItem(0);
    }

    private void showMonthFragment() {
        cb_banner.setCurrentItem(1);
    }

    private void showTotalFragment() {
        cb_banner.setCurrentItem(2);
    }


    /**
     * Adds nothing to BaseBannerFragmentAdapter beyond fixing the item type to BaseFragment.
     */
    private class ContributionPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public ContributionPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> data) {
            super(context, fm, data);
        }
    }


    /**
     * Passing null stops back taps from being reported.
     */
    public void setListener(ContributionFragment.OnBackListener listener) {
        this.listener = listener;
    }


    /**
     * onBackClick is called on each tap of the back icon.
     */
    public interface OnBackListener {
        void onBackClick();
    }
}
