/*
 * Hosts a bottom tab bar and a two-tab header that swaps a dynamic feed fragment and a shop
 * fragment inside one frame. Launch extras decide which header tab is shown first: startFrom with
 * an index opens the shop tab and hands that index to the shop fragment. Both fragments are
 * created lazily, kept in fields and shown through one FragmentSwitcher, so switching header tabs
 * reuses the same instances. The home, game and personal tabs open their own activities and finish
 * this one, while the found tab stays here and posts a scroll event.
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
import com.bratetix.onetwo.module.dynamic.list.DynamicFragment;
import com.bratetix.onetwo.module.dynamic.list.ScrollDynamicTop;
import com.bratetix.onetwo.module.game.GameActivity;
import com.bratetix.onetwo.module.home.Home1Activity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.Personal1Activity;
import com.bratetix.onetwo.module.shop.ShopFragment;
import com.bratetix.onetwo.net.BitmapCache;

import org.greenrobot.eventbus.EventBus;

public class Found1Activity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_plus;
    private FragmentSwitcher mFragmentManager;
    private DynamicFragment mDynamicFragment;
    private ShopFragment mShopFragment;

    //底部菜单
    private ImageView iv_home;//首页
    private ImageView iv_found;//发现
    private ImageView iv_shop;//游戏
    private ImageView iv_personal;//我的
    private TextView tv_home;//首页
    private TextView tv_found;//发现
    private TextView tv_shop;//游戏
    private TextView tv_personal;//我的

    private TextView tv_top_dynamic;
    private TextView tv_top_shop;
    /**
     * Text colours for the unselected and selected header tab, read in afterOnCreate before either
     * show method runs, since both methods paint with them.
     */
    private int colorNo;
    private int colorOn;
    /**
     * Set only from the intent; true makes afterOnCreate show the shop fragment first instead of
     * the feed.
     */
    private boolean isShop;
    /**
     * Position handed to ShopFragment when it is first built; it is 0 when the extra is absent.
     */
    private int mIndex;
    private ScrollDynamicTop scrollDynamicTop;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_found1);
    }

    public static void startFrom(Context context) {
        // MainTag.FOUND is posted before starting. GameActivity posts MainTag.GAME here.
        EventBus.getDefault().post(new MainTag(MainTag.FOUND));
        Intent intent = new Intent(context, Found1Activity.class);
        context.startActivity(intent);
    }

    /**
     * Posts the same tag as the plain overload, then adds a position extra and forces isshop to
     * true, so the screen opens on the shop header tab. For example startFrom(ctx, 2) gives mIndex
     * 2 and isShop true in onGetIntent.
     */
    public static void startFrom(Context context, int index) {
        EventBus.getDefault().post(new MainTag(MainTag.FOUND));
        Intent intent = new Intent(context, Found1Activity.class);
        intent.putExtra("position", index);
        intent.putExtra("isshop", true);
        context.startActivity(intent);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // These keys must match the ones written in startFrom; missing extras fall back to
        // position 0 and the dynamic tab.
        mIndex = intent.getIntExtra("position", 0);
        isShop = intent.getBooleanExtra("isshop", false);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        colorNo = getResources().getColor(R.color.found_top_txt_no);
        colorOn = getResources().getColor(R.color.found_top_txt_on);

        // The switcher must exist before either show method, which calls it without a null check;
        // those methods also need the header views from onFindView and the flag from onGetIntent
        // to be set already.
        initFragmentManager();
        if (isShop) {
            showShopFragment();
        } else {
            showDynamicFragment();
        }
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

        tv_top_dynamic = findViewById(R.id.tv_top_dynamic);
        tv_top_shop = findViewById(R.id.tv_top_shop);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        iv_plus.setImageBitmap(BitmapCache.get(R.drawable.main_start));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
        tv_top_shop.setOnClickListener(this);
        tv_top_dynamic.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs first, then the view id picks the action; ids with no case here do
        // nothing in this method.
        switch (v.getId()) {
            case R.id.tv_top_dynamic:
                showDynamicFragment();
                break;
            case R.id.tv_top_shop:
                showShopFragment();
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                Home1Activity.startFrom(this);
                // Each bottom tab other than found replaces this screen: the next activity is
                // started, then this one is finished so it does not stay on the back stack.
                finish();
                break;
            case R.id.foundLL://发现
                // Tapping the tab already shown does not reopen the screen; one ScrollDynamicTop
                // instance is created on the first tap and posted on the default EventBus on every
                // tap for any subscriber to handle.
                if (scrollDynamicTop == null) {
                    scrollDynamicTop = new ScrollDynamicTop();
                }
                EventBus.getDefault().post(scrollDynamicTop);
                break;
            case R.id.shopLL:
                GameActivity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                Personal1Activity.startFrom(this);
                finish();
                break;
        }
    }

    /**
     * Builds the switcher bound to the framelayout container only on the first call; later calls
     * keep the existing one.
     */
    private void initFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);
        }
    }

    /**
     * Highlights the left header tab, clears the right one to a transparent background, then shows
     * the feed fragment, creating it on first use so later calls reuse the same instance.
     */
    private void showDynamicFragment() {
        tv_top_dynamic.setTextColor(colorOn);
        tv_top_dynamic.setBackgroundResource(R.drawable.shape_found_top_left_on);
        tv_top_shop.setTextColor(colorNo);
        tv_top_shop.setBackgroundColor(getResources().getColor(R.color.transparent));
        if (mDynamicFragment == null) {
            mDynamicFragment = new DynamicFragment();
        }
        mFragmentManager.show(mDynamicFragment);
    }

    /**
     * Mirror of showDynamicFragment: the right header tab gets the on colour and shape while the
     * left one is cleared.
     */
    private void showShopFragment() {
        tv_top_dynamic.setTextColor(colorNo);
        tv_top_dynamic.setBackgroundColor(getResources().getColor(R.color.transparent));
        tv_top_shop.setTextColor(colorOn);
        tv_top_shop.setBackgroundResource(R.drawable.shape_found_top_right_on);
        if (mShopFragment == null) {
            // mIndex is read only here, so the position takes effect only on the first shop
            // display of this activity instance.
            mShopFragment = new ShopFragment(mIndex);
        }
        mFragmentManager.show(mShopFragment);
    }
}
