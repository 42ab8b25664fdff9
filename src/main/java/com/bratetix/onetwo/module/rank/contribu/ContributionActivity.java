/*
 * Shows three contribution rankings (day, month, total) for one user id in a swipeable pager, with
 * a row of three labels kept in step with it. The id comes in as the "userid" extra in onGetIntent
 * and is handed unchanged to each list fragment. The fragments go into a ConvenientBanner through
 * a small adapter. Label taps move the pager with setCurrentItem, and the pager's page-selected
 * callback recolors the labels. afterOnCreate uses cb_banner and the label views, so it needs
 * onFindView to have run before it.
 */
package com.bratetix.onetwo.module.rank.contribu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.rank.contribu.daylist.DayRankFragment;
import com.bratetix.onetwo.module.rank.contribu.monthlist.MonthRankFragment;
import com.bratetix.onetwo.module.rank.contribu.totallist.TotalRankFragment;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

/**
 * Hosts the day, month and total contribution lists in one pager. Page order is 0 day, 1 month, 2
 * total, and the fragment list, the show methods and changeTopTextColor all rely on it.
 */
public class ContributionActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_total;
    private TextView tv_month;
    private TextView tv_day;

    private int txtColorOn;
    private int txtColorNo;

    private ConvenientBanner cb_banner;

    private String mUserId;

    /**
     * Reuses the caller's intent so its extras, such as "userid", reach onGetIntent; setClass only
     * points it at this screen. With null, a bare intent is made, mUserId stays null, and the day
     * list falls back to the signed-in user.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ContributionActivity.class);
        } else {
            intent.setClass(context, ContributionActivity.class);
        }
        context.startActivity(intent);
    }

    public static void startFrom(Context context, String userid) {
        // The extra key must match the one read in onGetIntent.
        Intent intent = new Intent(context, ContributionActivity.class);
        intent.putExtra("userid", userid);
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_contribution);
    }

    @Override
    protected void onGetIntent(Intent it) {
        super.onGetIntent(it);
        // Null when the extra is missing; the value is passed as is to all three fragments.
        mUserId = it.getStringExtra("userid");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both colors are read here, before the changeTopTextColor(0) call below uses them.
        txtColorOn = getResources().getColor(R.color.contribu_top_txt_on);
        txtColorNo = getResources().getColor(R.color.contribu_top_txt_no);

        ArrayList<BaseFragment> frags = new ArrayList<BaseFragment>();

        DayRankFragment dayRankFragment = new DayRankFragment(mUserId);
        MonthRankFragment monthRankFragment = new MonthRankFragment(mUserId);
        TotalRankFragment totalRankFragment = new TotalRankFragment(mUserId);
        // The add order must match the page indexes 0, 1 and 2 used by the show methods and
        // changeTopTextColor.
        frags.add(dayRankFragment);
        frags.add(monthRankFragment);
        frags.add(totalRankFragment);
        // The adapter gets this activity's fragment manager and the list in page order.
        ContributionPagerAdapter adapter = new ContributionPagerAdapter(this, getSupportFragmentManager(), frags);
        cb_banner.setAdapter(adapter);
        // Asks the pager to keep up to three pages on each side of the current one. With three
        // pages, that keeps them all attached once made, so swiping back does not rebuild a list.
        cb_banner.getViewPager().setOffscreenPageLimit(3);
        // The day label is colored directly on the next line, so the start state does not depend
        // on the pager firing its page-selected callback here.
        showDayFragment();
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
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The title is the app-config point name followed by a fixed string resource.
        tv_title.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // All four views send clicks to onClick below, which switches on the view id.
        iv_back.setOnClickListener(this);
        tv_day.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_total.setOnClickListener(this);
        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected page index is used as the label index, so this relies on the
                // fragment list being in day, month, total order.
                changeTopTextColor(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ids other than these four do nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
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
     * Lights one label with txtColorOn and dims the other two; a position outside 0..2 leaves all
     * colors as they were. Example: position 1 dims day and total and lights month.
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

    /**
     * Index 0 is the day page because dayRankFragment was added first in afterOnCreate.
     */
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
     * Adds nothing to the base banner adapter beyond fixing the type to BaseFragment.
     */
    private class ContributionPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public ContributionPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragmentList) {
            super(context, fm, fragmentList);
        }
    }
}
