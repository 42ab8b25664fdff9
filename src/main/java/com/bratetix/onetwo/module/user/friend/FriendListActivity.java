/*
 * Hosts two swipeable pages, FanListFragment at index 0 and FavListFragment at index 1, inside a
 * ConvenientBanner. Two tab labels and a sliding underline track the current page. Typing in the
 * search box shows a UserListFragment through a FragmentSwitcher in a separate container, and
 * clearing the box hides it. The starting page comes from the "position" intent extra.
 */
package com.bratetix.onetwo.module.user.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;

import java.util.ArrayList;

import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;

public class FriendListActivity extends BaseActivity {
    private ImageView iv_back;
    private View underline;
    private FragmentSwitcher mFragmentManager;
    /**
     * Created on the first search and reused after that.
     */
    private UserListFragment mUserListFragment;
    private ConvenientBanner cb_banner;
    private TextView tv_fav;
    private TextView tv_fan;
    private EditText et_search;

    /**
     * Text colors for the selected and unselected tab labels.
     */
    private int tColorOn;
    private int tColorNo;

    /**
     * Starting page index; 0 when the intent has no "position" extra.
     */
    private int mIndex = 0;

    /**
     * Keeps the caller's intent and its extras but retargets it to this activity; a null intent
     * opens page 0.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, FriendListActivity.class);
        } else {
            intent.setClass(context, FriendListActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Index 0 opens the fan page and 1 the other page; any other value is passed to setCurrentItem
     * without recoloring the tabs.
     */
    public static void startFrom(Context context, int index) {
        Intent intent = new Intent(context, FriendListActivity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);

    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friendlist);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        tColorOn = getResources().getColor(R.color.friend_top_txt_on);
        tColorNo = getResources().getColor(R.color.friend_top_txt_no);

        // Search results go into the framelayout container, apart from the pager.
        mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);
        // List order sets the page indices that the tab clicks and onPageSelected rely on.
        ArrayList fragmentList = new ArrayList<>();
        FanListFragment fragment1 = new FanListFragment();
        FavListFragment fragment2 = new FavListFragment();
        fragmentList.add(fragment1);
        fragmentList.add(fragment2);
        FriendPagerAdapter adapter = new FriendPagerAdapter(this, getSupportFragmentManager(), fragmentList);

        cb_banner.setAdapter(adapter);
        // With only two pages this keeps both fragments alive, so switching tabs does not rebuild
        // either list.
        cb_banner.getViewPager().setOffscreenPageLimit(2);
        cb_banner.setCurrentItem(mIndex);
        // Colors are set directly for the starting page, since onPageSelected is not relied on to
        // fire for it.
        if (mIndex == 0) {
            onFanSelected();
        } else if (mIndex == 1) {
            onFavSelected();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        underline = findViewById(R.id.underline);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
        tv_fav = (TextView) findViewById(R.id.tv_fav);
        tv_fan = (TextView) findViewById(R.id.tv_fan);
        et_search = (EditText) findViewById(R.id.et_search);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_fan.setOnClickListener(this);
        tv_fav.setOnClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default IME handling continue after the search is
                // refreshed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showSearchResult();
                }
                return false;
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit either hides the results (empty text) or pushes the new text as the
                // search key.
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    hideSearchResult();
                } else {
                    showSearchResult();
                }
            }
        });

        cb_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // slide the underline between the two tab labels
                underline.setTranslationX((position + positionOffset) * DisplayUtils.getOffsetX(tv_fav, tv_fan));
            }

            @Override
            public void onPageSelected(int position) {
                // Positions other than 0 and 1 leave the colors unchanged.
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
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_fan:
                // Moving the pager fires onPageSelected, which recolors the labels.
                cb_banner.setCurrentItem(0);
                break;
            case R.id.tv_fav:
                cb_banner.setCurrentItem(1);
                break;
        }
    }

    /**
     * The same fragment instance is reused, and the current text is set as its key before each
     * show.
     */
    private void showSearchResult() {
        if (mUserListFragment == null) {
            mUserListFragment = new UserListFragment();
        }
        mUserListFragment.setSearchKey(et_search.getText().toString());
        mFragmentManager.show(mUserListFragment);
    }

    private void hideSearchResult() {
        // Hides the results but leaves the last search key in place.
        mFragmentManager.hide(mUserListFragment);
    }

    private class FriendPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {
        public FriendPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(context, fm, list);
        }
    }

    /**
     * Marks the fan label selected and the other unselected.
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
