/*
 * Shows the shop screen inside the app's bottom-tab shell. Either startFrom overload posts a
 * MainTag.SHOP event on the default EventBus and then launches this activity, optionally with a
 * "position" extra. onGetIntent stores that extra in mIndex, and afterOnCreate creates a
 * FragmentSwitcher over R.id.framelayout and shows one ShopFragment built with that index.
 * Bottom-bar taps start the home, found or personal screen and finish this one. The plus icon
 * opens PlusFunctionActivity and leaves this screen open.
 */
package com.bratetix.onetwo.module.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.module.found.FoundActivity;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.PersonalActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 商店
 */
public class ShopActivity extends MainBaseActivity {
    /**
     * Shop tab index handed to ShopFragment; 0 when the intent carries no "position" extra.
     */
    private int mIndex;

    /**
     * No extra is added, so onGetIntent falls back to 0 and the first shop tab opens.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, ShopActivity.class);
        context.startActivity(intent);
    }

    /**
     * ShopFragment maps 0 and 1 to the first two tabs and any other value, for example 7, to the
     * third.
     */
    public static void startFrom(Context context, int index) {
        EventBus.getDefault().post(new MainTag(MainTag.SHOP));
        Intent intent = new Intent(context, ShopActivity.class);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shop);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Read here because showShopFragment passes mIndex to the fragment only when the fragment
        // is first constructed.
        mIndex = intent.getIntExtra("position", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The switcher must exist before showShopFragment calls show on it, otherwise
        // mFragmentManager would still be null.
        initFragmentManager();
        showShopFragment();
    }

    /**
     * Bottom navigation cells; shopLL is looked up but never gets a click listener, so tapping the
     * current tab does nothing.
     */
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;

    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_plus = (ImageView) findViewById(R.id.iv_plus);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);

        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The plus icon bitmap is taken from BitmapCache by drawable id instead of being set as a
        // resource.
        iv_plus.setImageBitmap(BitmapCache.get(R.drawable.main_start));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Only these four views route to onClick below; the shop cell is left out.
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
    }

    /**
     * Tab switches finish this activity after starting the target, so moving between tabs does not
     * pile shop screens on the back stack.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_plus:
                // This call does not finish, so going back from the plus screen returns to the
                // shop.
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                HomeActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                FoundActivity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                // Null user info means nobody is logged in; the login screen opens and this
                // activity stays, so no personal screen starts.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                    return;
                }
                PersonalActivity.startFrom(this);
                finish();
                break;
        }
    }


    /**
     * Swaps fragments inside the framelayout container; created lazily once.
     */
    private FragmentSwitcher mFragmentManager;
    private ShopFragment mShopFragment;

    /**
     * The null check keeps repeated calls from replacing a switcher that already holds fragments.
     */
    private void initFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);
        }
    }

    /**
     * An existing fragment is reused, so a later change to mIndex does not reach it; the index
     * only counts on first creation.
     */
    private void showShopFragment() {
        if (mShopFragment == null) {
            mShopFragment = new ShopFragment(mIndex);
        }
        mFragmentManager.show(mShopFragment);
    }


}
