/*
 * Settings screen that shows the bound mobile number, the WX binding and the push switch from the
 * app's UserInfo, computes the cache size in the background and opens the settings sub-screens.
 * Work off the main thread returns as EventBus events: cacheSize posts a CacheSizeData filled on a
 * worker thread, and an unsuccessful push change posts PushToggleData so the switch is flipped
 * back without re-firing its listener. onUserInfoChanged runs once after creation and again on
 * each UserInfo event. Logging out clears the account, broadcasts LoginOutData and closes the
 * screen.
 */
package com.bratetix.onetwo.module.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.entity.WXOAuth;
import com.bratetix.onetwo.module.login.LoginOutData;
import com.bratetix.onetwo.module.setting.about.AboutActivity;
import com.bratetix.onetwo.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.onetwo.module.setting.bindwx.BindWxActivity;
import com.bratetix.onetwo.module.setting.blacklist.BlackLiskActivity;
import com.bratetix.onetwo.module.setting.cache.ClearCacheActivity;
import com.bratetix.onetwo.module.setting.help.HelpActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.kyleduo.switchbutton.SwitchButton;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity {
    private TextView tv_loginout;
    private ImageView iv_back;
    private SwitchButton sb_push;
    private LinearLayout clearcacheLL;
    private LinearLayout bindLL;
    private LinearLayout wxLL;
    private TextView tv_mobile;
    private TextView tv_wx;
    private LinearLayout blackLL;
    private LinearLayout helpLL;
    private LinearLayout aboutLL;
    private TextView tv_cache;

    /**
     * Created on the first onResume, reused for later size computations and shut down in
     * onDestroy.
     */
    private ExecutorService mExecutorService;

    /**
     * One instance is reused for every cache-size post, and onCacheSizeChange reads this field
     * rather than the event argument.
     */
    private CacheSizeData cacheSizeData = new CacheSizeData();

    private PushToggleData pushToggleData = new PushToggleData();

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The argument is ignored; the method always reads the current user info from App, so null
        // is enough to fill the views.
        onUserInfoChanged(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume, so the size is refreshed whenever the screen returns to the
        // front, for example after ClearCacheActivity closes.
        cacheSize();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_loginout = findViewById(R.id.tv_loginout);
        iv_back = findViewById(R.id.iv_back);
        clearcacheLL = findViewById(R.id.clearcacheLL);
        bindLL = findViewById(R.id.bindLL);
        wxLL = findViewById(R.id.wxLL);
        tv_mobile = findViewById(R.id.tv_mobile);
        tv_wx = findViewById(R.id.tv_wx);
        blackLL = findViewById(R.id.blackLL);
        sb_push = findViewById(R.id.sb_push);
        tv_cache = findViewById(R.id.tv_cache);
        helpLL = findViewById(R.id.helpLL);
        aboutLL = findViewById(R.id.aboutLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_loginout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        clearcacheLL.setOnClickListener(this);
        bindLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        helpLL.setOnClickListener(this);
        aboutLL.setOnClickListener(this);
        blackLL.setOnClickListener(this);
        // Only user toggles reach togglePushOn; code-driven changes use setCheckedNoEvent or
        // toggleNoEvent, which skip this listener and so send no request.
        sb_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePushOn(isChecked);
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
            case R.id.wxLL:
                BindWxActivity.startFrom(this);
                break;
            case R.id.bindLL:
                BindMobileActivity.startFrom(this);
                break;
            case R.id.blackLL:
                BlackLiskActivity.startFrom(this);
                break;
            case R.id.clearcacheLL:
                ClearCacheActivity.startFrom(this);
                break;
            case R.id.helpLL:
                HelpActivity.startFrom(this);
                break;
            case R.id.aboutLL:
                AboutActivity.startFrom(this);
                break;
            case R.id.tv_loginout:
                // The account is cleared before LoginOutData is posted, so subscribers handling
                // that event see the signed-out state.
                App.getApp().cancelAccount();
                EventBus.getDefault().post(new LoginOutData());
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            // shutdownNow interrupts a size computation still running, whose result would
            // otherwise be posted after this activity unregisters.
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo userInfo) {
        String mobile = App.getApp().getUserInfo().bindmobile;
        // A null or empty number shows as blank text.
        if (TextUtils.isEmpty(mobile)) {
            tv_mobile.setText("");
        } else {
            tv_mobile.setText(mobile);
        }

        WXOAuth wxOAuth = App.getApp().getUserInfo().wxOAuth;
        // With no WX binding the row stays enabled so the user can bind; once bound, the row is
        // clickable only if canChange is true.
        if (wxOAuth == null) {
            tv_wx.setText("");
            wxLL.setEnabled(true);
        } else {
            tv_wx.setText(wxOAuth.nick);
            wxLL.setEnabled(wxOAuth.canChange);
        }

        // Sets the switch without firing its listener, so syncing from user info never sends a
        // push request.
        sb_push.setCheckedNoEvent(App.getApp().getUserInfo().ispushon);
    }

    private void cacheSize() {
        // Placeholder text shown until the worker posts the computed size.
        tv_cache.setText(getResources().getString(R.string.Setting_txt_10));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                long roomtemp_size = FileUtil.getSize(StoragePaths.TEMP_DIR);
                long room_size = FileUtil.getSize(StoragePaths.ROOM_TEMP_DIR);
                long room_record_size = FileUtil.getSize(StoragePaths.ROOM_DIR);
                long image_size = FileUtil.getSize(StoragePaths.GLIDE_DIR);

                // The displayed total is the sum of these four directories.
                total = roomtemp_size + room_size + room_record_size + image_size;
                String total_size = "";

                // The comparisons are strict, so exactly 1024 bytes falls to the last branch: 1024
                // / 1024 = 1.0 becomes "1.0K", while 1,572,864 bytes gives 1.5 and "1.5M".
                if (total > 1024 * 1024 * 1024) {
                    total_size = fixSize((float) total / (1024 * 1024 * 1024), "G");
                } else if (total > 1024 * 1024) {
                    total_size = fixSize((float) total / (1024 * 1024), "M");
                } else if (total > 1024) {
                    total_size = fixSize((float) total / 1024, "K");
                } else {
                    // Totals up to 1024 bytes are still shown in K, so 512 bytes gives "0.5K" and
                    // 0 bytes gives "0.0K".
                    total_size = fixSize((float) total / 1024, "K");
                }
                // Written on the worker thread into the shared field and then posted to the main
                // thread.
                cacheSizeData.totalsize = total_size;
                EventBus.getDefault().post(cacheSizeData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(CacheSizeData cacheSizeData) {
        // Shows the activity's own field; the event argument is not read.
        tv_cache.setText(this.cacheSizeData.totalsize);
    }

    /**
     * Truncates rather than rounds to at most two decimals: 2.3456f gives "2.34". The BigDecimal
     * step turns scientific notation into plain digits, so 1 byte (1/1024 = 9.765625E-4 as a float
     * string) becomes "0.0009765625" and then "0.00K".
     */
    private String fixSize(float size, String unitName) {
        String sizeStr = new BigDecimal(String.valueOf(size)).toPlainString();
        String[] parts = sizeStr.split("\\.");
        // If the plain form has no decimal point, the float's own text is used instead.
        if(parts.length != 2) {
            return size + unitName;
        }
        String decimals = parts[1];
        if (parts[1].length() > 2) {
            decimals = parts[1].substring(0, 2);
        }
        return parts[0] + "."+decimals+unitName;
    }

    /**
     * Sends "1" or "0" for the new switch state; user info changes only on an api code of "200",
     * and every other outcome posts PushToggleData to flip the switch back.
     */
    private void togglePushOn(final boolean isChecked) {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("on_off", isChecked ? "1" : "0");

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/user/switch/push?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                super.onFailure(exception);
                // On a network failure the user sees a toast and the switch is reverted.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                EventBus.getDefault().post(pushToggleData);
            }

            @Override
            public void onSuccess(String json) {
                ResponseResult data = null;
                try {
                    Gson gson = new Gson();
                    data = gson.fromJson(json, ResponseResult.class);
                    // Gson returns null for an empty reply, and the null dereference here is
                    // caught below and handled like a parse error.
                    if (data.getApi_code().equals("200")) {
                        // Stores the switch's state at the time the reply arrives.
                        App.getApp().getUserInfo().ispushon = sb_push.isChecked();
                    } else {
                        showToastShort(data.getApi_msg(getResources().getString(R.string.Setting_tip_1)));
                        EventBus.getDefault().post(pushToggleData);
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    EventBus.getDefault().post(pushToggleData);
                }
            }
        });
    }

    // Request failed: flip the switch back without triggering the listener
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushToggleEvent(PushToggleData pushToggleData) {
        // Also posted for a non-200 code or an unreadable reply. It flips the switch relative to
        // its current state, so it restores the earlier value only if the switch has not changed
        // since the request was sent.
        sb_push.toggleNoEvent();
    }
}
