/*
 * Hosts the bottom tab bar around a single game fragment shown in the framelayout container
 * through a FragmentSwitcher. Views, the plus button image from BitmapCache and click listeners
 * are set in MainBaseActivity hooks, and afterOnCreate then builds the switcher and shows the
 * fragment. Taps on home, found and personal start Home1Activity, Found1Activity or
 * Personal1Activity and finish this screen.
 */
package com.bratetix.onetwo.module.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.module.found.Found1Activity;
import com.bratetix.onetwo.module.home.Home1Activity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.Personal1Activity;
import com.bratetix.onetwo.net.BitmapCache;

import org.greenrobot.eventbus.EventBus;

public class GameActivity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_plus;
    private FragmentSwitcher mFragmentManager;
    private GameFragment mGameFragment;

    //底部菜单
    private ImageView iv_home;//首页
    private ImageView iv_found;//发现
    private ImageView iv_shop;//游戏
    private ImageView iv_personal;//我的
    private TextView tv_home;//首页
    private TextView tv_found;//发现
    private TextView tv_shop;//游戏
    private TextView tv_personal;//我的

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_game);
    }

    public static void startFrom(Context context) {
        // Passes MainTag.GAME, where the found screens pass MainTag.FOUND.
        EventBus.getDefault().post(new MainTag(MainTag.GAME));
        Intent intent = new Intent(context, GameActivity.class);
        context.startActivity(intent);
    }

    /**
     * The switcher is built before showGameFragment, which uses it without a null check.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initFragmentManager();
        showGameFragment();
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
        // shopLL, the game tab itself, gets no listener here, so only the other three tabs and the
        // plus button reach onClick.
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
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
                Home1Activity.startFrom(this);
                finish();
                break;
            case R.id.foundLL://发现
                // This overload sets no position or isshop extra, so the found screen opens on its
                // dynamic tab; this screen is then finished.
                Found1Activity.startFrom(this);
                finish();
                break;
            case R.id.personalLL:
                Personal1Activity.startFrom(this);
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

    private void showGameFragment() {
        // Creates the game fragment on first use and keeps it in a field, so repeated calls show
        // the same instance.
        if (mGameFragment == null) {
            mGameFragment = new GameFragment();
        }
        mFragmentManager.show(mGameFragment);
    }
}
