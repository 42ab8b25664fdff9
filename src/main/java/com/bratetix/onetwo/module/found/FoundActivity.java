/*
 * Hosts the bottom tab bar around a single dynamic feed fragment shown in the framelayout
 * container through a FragmentSwitcher. There is no header tab switch and no intent extras, so the
 * feed is always what afterOnCreate shows. Tapping home, shop or personal opens that screen and
 * finishes this one; the personal tab first sends users without stored user info to login, and
 * tapping the found tab posts a scroll event instead of navigating.
 */
package com.bratetix.onetwo.module.found;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.module.dynamic.list.DynamicFragment;
import com.bratetix.onetwo.module.dynamic.list.ScrollDynamicTop;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.PersonalActivity;
import com.bratetix.onetwo.module.shop.ShopActivity;
import com.bratetix.onetwo.net.BitmapCache;

import org.greenrobot.eventbus.EventBus;

public class FoundActivity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_plus;
    private FragmentSwitcher mFragmentManager;
    private DynamicFragment mDynamicFragment;


    //底部菜单
    private ImageView iv_home;//首页
    private ImageView iv_found;//发现
    private ImageView iv_shop;
    private ImageView iv_personal;//我的
    private TextView tv_home;//首页
    private TextView tv_found;//发现
    private TextView tv_shop;
    private TextView tv_personal;//我的
    private ScrollDynamicTop scrollDynamicTop;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_found);
    }

    public static void startFrom(Context context) {
        // Same MainTag.FOUND as Found1Activity.
        EventBus.getDefault().post(new MainTag(MainTag.FOUND));
        Intent intent = new Intent(context, FoundActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Order matters: showDynamicFragment calls the switcher without checking for null.
        initFragmentManager();
        showDynamicFragment();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = findViewById(R.id.homeLL);
        foundLL = findViewById(R.id.foundLL);
        shopLL = findViewById(R.id.shopLL);
        personalLL = findViewById(R.id.personalLL);

        iv_plus = findViewById(R.id.iv_plus);

        iv_home = findViewById(R.id.iv_home);
        iv_found = findViewById(R.id.iv_found);
        iv_shop = findViewById(R.id.iv_shop);
        iv_personal = findViewById(R.id.iv_personal);


        tv_home = findViewById(R.id.tv_home);
        tv_found = findViewById(R.id.tv_found);
        tv_shop = findViewById(R.id.tv_shop);
        tv_personal = findViewById(R.id.tv_personal);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        iv_plus.setImageBitmap(BitmapCache.get(R.drawable.main_start));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        // Only the four bottom tabs and the plus button get this activity as click listener;
        // onClick dispatches on the view id.
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                HomeActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL://发现
                // The same ScrollDynamicTop object is created once and posted on the default
                // EventBus on each tap of the current tab, rather than starting this screen again.
                if (scrollDynamicTop == null) {
                    scrollDynamicTop = new ScrollDynamicTop();
                }
                EventBus.getDefault().post(scrollDynamicTop);
                break;
            case R.id.shopLL:
                ShopActivity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                // A null user info from the App singleton means no signed-in user: login is opened
                // and the method returns without finishing, so this screen stays underneath.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                    return;
                }
                PersonalActivity.startFrom(this);
                finish();
                break;
        }
    }

    private void initFragmentManager() {
        // Creates the switcher only on the first call; later calls keep the existing one.
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);
        }
    }

    private void showDynamicFragment() {
        // Creates the feed fragment once and reuses it on later calls.
        if (mDynamicFragment == null) {
            mDynamicFragment = new DynamicFragment();
        }
        mFragmentManager.show(mDynamicFragment);
    }
}
