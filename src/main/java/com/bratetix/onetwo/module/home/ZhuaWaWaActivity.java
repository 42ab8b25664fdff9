/*
 * Acts as the home screen: it hosts ZhuaWaWaFragment in the framelayout container through a
 * FragmentSwitcher and wires up a bottom bar whose other entries open other screens. For a
 * logged-in user, creation runs the first-registration tip check and a sign-in status request; a
 * later LoginSuccessData event runs the same two checks. EventBus drives the rest of the screen.
 * The activity registers before super.onCreate and unregisters in onDestroy. It re-shows the
 * fragment on AttentToHotEvent, leaves for ShopActivity on a SEARCH_TO_HOME event, and posts
 * scroll events when the home entry is tapped.
 */
package com.bratetix.onetwo.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.home.hot.AttentToHotEvent;
import com.bratetix.onetwo.module.home.hot.HotScrollEvent;
import com.bratetix.onetwo.module.home.near.NewScrollEvent;
import com.bratetix.onetwo.module.home.zhuawawa.ZhuaWaWaFragment;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.login.LoginSuccessData;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.Personal2Activity;
import com.bratetix.onetwo.module.personal.sign.SignActivity;
import com.bratetix.onetwo.module.rank.Rank2Activity;
import com.bratetix.onetwo.module.shop.ShopActivity;
import com.bratetix.onetwo.module.shop.WaWaShopActivity;
import com.bratetix.onetwo.module.task.WaWaTaskActivity;
import com.bratetix.onetwo.module.user.search.SearchToVipEvent;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.sign.SignResponse;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZhuaWaWaActivity extends MainBaseActivity {

    /**
     * MainTag.HOME is posted before the start, so subscribers see it before this screen is created.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.HOME));
        Intent intent = new Intent(context, ZhuaWaWaActivity.class);
        context.startActivity(intent);
    }

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;
    private ImageView iv_task;
    private FragmentSwitcher mFragmentManager;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zhuawawa);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the event handlers are live before the base class
        // runs its creation steps.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The switcher must exist before showHotFragment, which calls show on it.
        initFragmentManager();
        showHotFragment();
        // These calls are skipped for a guest. Login later reaches checkFirstUser and checkSign
        // through onLoginSuccess.
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();
            checkFirstUser();
            checkSign();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);
        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
        iv_task = (ImageView) findViewById(R.id.iv_task);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        personalLL.setOnClickListener(this);

        iv_task.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int vId = v.getId();
        switch (vId) {
            // The task screen needs a logged-in user; guests go to login and this screen stays
            // open.
            case R.id.iv_task:
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(ZhuaWaWaActivity.this, null);
                } else {
                    WaWaTaskActivity.startFrom(ZhuaWaWaActivity.this);
                }
                break;
            case R.id.homeLL://娃娃房
                scrollListToTop();
                break;
            // Entries other than home replace this screen: the target activity is started and this
            // one is finished.
            case R.id.foundLL://商店
                WaWaShopActivity.startFrom(ZhuaWaWaActivity.this);
                finish();
                break;
            case R.id.personalLL://我的
                // A guest is sent to login without finishing, so this screen is still there when
                // the login screen closes.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(ZhuaWaWaActivity.this, null);
                } else {
                    Personal2Activity.startFrom(ZhuaWaWaActivity.this);
                    finish();
                }
                break;
            case R.id.shopLL:
                Rank2Activity.startFrom(ZhuaWaWaActivity.this);
                finish();
                break;
        }
    }


    private void initFragmentManager() {
        // Created once; later calls keep the same switcher and the container it manages.
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);
        }
    }

    ZhuaWaWaFragment mHotFragment;

    private void showHotFragment() {
        // The fragment is created once and reused, so AttentToHotEvent shows the same instance
        // again instead of a fresh one.
        if (mHotFragment == null) {
            mHotFragment = new ZhuaWaWaFragment();
        }
        mFragmentManager.show(mHotFragment);
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void attentionToHot(AttentToHotEvent event) {
        showHotFragment();
    }

    /**
     * Created on first use and reused, so each tap on home posts the same two instances.
     */
    private HotScrollEvent hotScrollEvent;
    private NewScrollEvent newScrollEvent;

    private void scrollListToTop() {
        if (hotScrollEvent == null) {
            hotScrollEvent = new HotScrollEvent();
        }
        // Both scroll events are posted on every tap, reaching subscribers of either type.
        EventBus.getDefault().post(hotScrollEvent);


        if (newScrollEvent == null) {
            newScrollEvent = new NewScrollEvent();
        }
        EventBus.getDefault().post(newScrollEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchToVip(SearchToVipEvent event) {
        // Only SEARCH_TO_HOME is handled here. Other tags are ignored.
        if (event.tag == SearchToVipEvent.SEARCH_TO_HOME) {
            ShopActivity.startFrom(ZhuaWaWaActivity.this, 2);
            // This screen is finished after the shop screen starts, as with the bottom-bar
            // entries.
            finish();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessData loginSuccessData) {
        // 检测是否首次注册,给用户提醒
        checkFirstUser();
        checkSign();
    }

    /**
     * Reads the token from the current user without a null check, so callers must make sure a user
     * is logged in; afterOnCreate checks this, and onLoginSuccess runs after a login.
     */
    private void checkSign() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("type", "info");
        params.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/sign?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
            }

            @Override
            public void onSuccess(String st) {
                try {
                    Gson gson = new Gson();
                    SignResponse signResponse = gson.fromJson(st, SignResponse.class);
                    if (signResponse.getApi_code().equals("200")) {
                        // SignActivity opens only when the code is "200" and the response reports
                        // no sign-in today. Parsing errors are swallowed and show nothing.
                        if (!signResponse.isSignToday()) {
                            SignActivity.startFrom(ZhuaWaWaActivity.this, signResponse);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    private void checkFirstUser() {
        // The tip is shown at most once per stored flag: the flag is saved as false right after
        // the tip starts, so later launches and logins skip it.
        if (App.getApp().getRegistTag()) {
            BalanceTipActivity.startFrom(this);
            App.getApp().saveRegistTag(false);
        }
    }

}
