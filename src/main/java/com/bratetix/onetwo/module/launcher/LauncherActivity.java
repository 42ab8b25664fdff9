/*
 * Runs the app's startup sequence: it shows a local splash bitmap decoded on a worker thread, asks
 * for storage and phone-state permissions, then chains network steps through callbacks in a fixed
 * order: version check, config query, splash-image query, and finally a jump to the guide or
 * welcome screen. Each step starts the next from its success or failure callback, and the version
 * and config steps retry on network failure up to a shared cap before showing a toast and calling
 * finish(). Background results reach the UI thread by posting BitmapData and VersionData through
 * EventBus to MAIN-mode subscribers. Update state (URLs, version, force flag) lives in fields
 * shared by the update check, the dialog and the APK download.
 */
package com.bratetix.onetwo.module.launcher;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.module.welcome.AppGuideActivity;
import com.bratetix.onetwo.module.welcome.WelcomImgActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.launcher.AppUpdate;
import com.bratetix.onetwo.pojo.launcher.Config;
import com.bratetix.onetwo.pojo.launcher.ConfigResponse;
import com.bratetix.onetwo.pojo.launcher.LauncerImgResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.ApkUtil;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;
import lib.util.FileUtil;
import lib.util.IntentUtil;
import lib.util.VersionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionHelper calls the annotated permission methods below directly, with the same three
 * permissions each annotation lists.
 */
@RuntimePermissions
public class LauncherActivity extends BaseActivity{
    private ImageView iv_launcher;
    private String mWebUrl;
    private String mApkUrl;
    /**
     * Returned by checkFirstUse after an upgrade; while true, the guide is shown again after every
     * increase of the version code.
     */
    private boolean isNeedGuide=true;

    /**
     * Number of config requests issued so far; queryConfigs stops the chain once it reaches
     * maxCount.
     */
    private int queryConfigCount = 0;
    private AppConfig mAppConfig;

    /**
     * Set only when the update response has version_must "1"; when the update dialog is created,
     * it also decides whether the skip option is hidden.
     */
    private boolean isForceUpDate = false;
    private String mCurrentVersion;
    /**
     * Number of update requests issued so far, checked against maxCount at the start of
     * checkVersonUpdate.
     */
    private int checkVersionCount = 0;
    /**
     * Shared cap for both retry loops, so each of the version and config steps issues at most two
     * requests before the app shows Launcher_tip_2 and finishes.
     */
    private int maxCount = 2;
    /**
     * Prefix for the download progress text, filled from Launcher_tip_3 when a download starts.
     */
    private String lodingtxt = "";
    private ApkUpdateDialog mUpDateTip;

    /**
     * Holds the decoded splash bitmap; it is read and written only while synchronized on the
     * activity, the same lock onDestroy uses to recycle it.
     */
    private BitmapData bitmapData;
    /**
     * Created lazily by loadBitmap and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    private String mUpdateVersion;

    /**
     * First splash-image URL from the server, passed on as the picpath extra; it stays null if
     * that query fails or returns no images.
     */
    private String mLauncherImg;
    private RequestPermissionDialog mRequestPermissionTip;

    /**
     * Reused holder posted to onChanged after a successful update check.
     */
    private VersionData versionData;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_launcher);
    }

    /**
     * Runs on the main thread after loadBitmap posts. It sizes the view to cover the screen while
     * keeping the bitmap's aspect ratio. With a 1080x1920 screen and a 1080x1080 bitmap, the
     * width-fitted height 1080 is below 1920, so the view becomes 1920x1920. A 720x1280 bitmap
     * fits the width to exactly 1080x1920. A recycled bitmap is skipped because drawing it would
     * throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_launcher.setImageBitmap(bitmap);
                if (bitmap != null) {
                    float sw = DisplayUtils.getDisplayMetrics(LauncherActivity.this).widthPixels;
                    float sh = DisplayUtils.getDisplayMetrics(LauncherActivity.this).heightPixels;
                    float picw = bitmap.getWidth();
                    float pich = bitmap.getHeight();

                    float newHeight = (sw / picw) * pich;

                    if (newHeight < sh) {
                        iv_launcher.getLayoutParams().width = (int) ((sh / pich) * picw);
                        iv_launcher.getLayoutParams().height = (int) sh;
                    } else {
                        iv_launcher.getLayoutParams().width = (int) sw;
                        iv_launcher.getLayoutParams().height = (int) newHeight;
                    }

                }
            }
        }
    }

    /**
     * Main-thread receiver of the VersionData posted by checkVersonUpdate; the dialog opens only
     * when there is somewhere to send the user, a download URL or a web URL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChanged(VersionData data) {
        if (data != null) {
            if (!TextUtils.isEmpty(data.apkUrl) || !TextUtils.isEmpty(data.webUrl)) {
                showUpDateTip();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before anything can post, so the splash and update events posted later reach
        // this activity; EventBus does not deliver an event that has no registered subscriber.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the APP_U meta-data first so mAppConfig is non-null before queryConfigs writes into
     * it, starts the splash decode, then begins the permission step, which leads into the network
     * chain.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getAppMETADATA();
        loadBitmap();
        PermissionHelper.requestPermissions(this);
    }

    /**
     * Decodes R.drawable.launcher on a pool thread and posts the result. Holding the activity lock
     * keeps this decode and the recycle in onDestroy from overlapping, and a bitmap that is
     * already present and not recycled is reused instead of being decoded again.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (LauncherActivity.this) {
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    BitmapData data = bitmapData;
                    Bitmap bitmap = data.bitmap;
                    if (bitmap == null || bitmap.isRecycled()) {
                        bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.launcher);
                        data.bitmap = bitmap;
                    }

                    // Posting from the worker thread works because onLoadBitmap uses MAIN thread
                    // mode, so EventBus delivers it on the UI thread.
                    EventBus.getDefault().post(data);
                }
            }
        });
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_launcher = (ImageView) findViewById(R.id.iv_launcher);
    }

    @Override
    protected void onDestroy() {
        // Stops pool work so that no new decode starts after the activity is gone.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as loadBitmap, so a decode already in progress completes before the bitmap is
        // recycled and the holder cleared.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        if (mRequestPermissionTip != null) {
            mRequestPermissionTip.release();
        }
        if (mUpDateTip != null) {
            mUpDateTip.release();
        }
        // Unregistered so that later posts from lingering callbacks no longer reach this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Takes the stored AppConfig, or a fresh one if none is stored. It fills U only when U is
     * empty, using the APP_U manifest meta-data with the "U_" prefix removed, so "U_88" becomes
     * "88", and saves it at once. U is later appended to the APK download URL.
     */
    private void getAppMETADATA() {
        mAppConfig = App.getApp().getAppConfig();
        if (mAppConfig == null) {
            mAppConfig = new AppConfig();
        }

        if (TextUtils.isEmpty(mAppConfig.U)) {
            try {

                ApplicationInfo appInfo = this.getPackageManager()
                        .getApplicationInfo(this.getPackageName(),
                                PackageManager.GET_META_DATA);
                String app_U = appInfo.metaData.getString("APP_U");
                mAppConfig.U = app_U.replace("U_", "");
                App.getApp().saveAppConfig(mAppConfig);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
    }

    /**
     * Reached once all three permissions are granted, from PermissionHelper either directly or
     * after the system prompt; it starts the version check, the first network step.
     */
    @NeedsPermission(value = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    })
    public void onPermissionOK() {
        checkVersonUpdate();
    }

    /**
     * Shown when the system says an explanation is due. The dialog is built once, and its listener
     * keeps the request object from that first call. Proceed asks the system again, and cancel
     * leads to onPermissionRefuse.
     */
    @OnShowRationale(value = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    })
    public void showPermissionTip(final PermissionRequest request) {
        if (mRequestPermissionTip == null) {
            mRequestPermissionTip = new RequestPermissionDialog(this);
            mRequestPermissionTip.setListener(new PermissionCallback() {
                @Override
                public void onProceed() {
                    request.proceed();
                }

                @Override
                public void onCancel() {
                    request.cancel();
                }
            });
        }
        mRequestPermissionTip.show();
    }

    /**
     * A denial leaves the launcher unable to continue: the toast is shown and the app exits after
     * 1000 ms, a delay that lets the short toast appear before the exit.
     */
    @OnPermissionDenied(value = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    })
    public void onPermissionRefuse() {
        Toast.makeText(this, getResources().getString(R.string.Launcher_tip_1), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getApp().exitApplication(false);
            }
        }, 1000);
    }

    /**
     * Same exit path as a plain denial, used when the system will no longer show the prompt.
     */
    @OnNeverAskAgain(value = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    })
    public void onPermissionNeverAsk() {
        Toast.makeText(this, getResources().getString(R.string.Launcher_tip_1), Toast.LENGTH_SHORT).show();
        //被永久拒绝就直接退出
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getApp().exitApplication(false);
            }
        }, 1000);
    }

    /**
     * Passes the result to PermissionHelper, which ignores request codes other than its own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Compares the version code stored in the "version" preferences with the installed one. A
     * stored 0 means a first install: the code is saved and true is returned. A higher current
     * code, such as 5 stored and 6 installed, saves 6 and returns isNeedGuide. Equal codes, or a
     * current code below the stored one, return false and leave the stored value unchanged.
     */
    private boolean checkFirstUse() {
        boolean firstUse = false;
        SharedPreferences sp = getSharedPreferences("version", MODE_PRIVATE);
        int version = sp.getInt("version", 0);
        int cv = VersionUtil.getVersionCode(this);
        if (version == 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("version", cv);
            editor.commit();
            firstUse = true; //第一次使用
        } else if (cv > version) {//更新后第一次使用
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("version", cv);
            editor.commit();
            firstUse = isNeedGuide;//如果应用配置为需要在更新后显示引导 ，那么就是需要的
        }
        return firstUse;
    }


    /**
     * Fetches the server config and copies it into mAppConfig, then saves it and the level list
     * through App. Each call that issues a request adds one to queryConfigCount, and the check at
     * entry ends the chain once that count reaches maxCount.
     */
    private void queryConfigs() { //如果查询失败，重新再次查询，如果两次后依然失败，就提示，并且退出应用。
        if (queryConfigCount >= maxCount) {
            showToastShort(getResources().getString(R.string.Launcher_tip_2));
            finish();
        } else {
            HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/config?", actionParam, new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        Gson gson = new Gson();
                        ConfigResponse configResponse = gson.fromJson(result, ConfigResponse.class);

                        // Only an api_code of "200" updates the config; other codes fall through
                        // to the stored-config check below.
                        if (configResponse.getApi_code().equals("200")) {
                            //成功
                            Config dt = configResponse.config;
                            mAppConfig.chongzhi_bili = dt.RMB_XNB;
                            mAppConfig.balance_name = dt.money_name;
                            mAppConfig.point_name = dt.money_name2;
                            mAppConfig.need_person_verify = "1".equals(dt.person_verify);
                            mAppConfig.quanfu_hongbao_price = dt.quanfu_hongbao_price;
                            mAppConfig.flymsg_price = dt.flymsg_price;
                            mAppConfig.announce_price = dt.announce_price;
                            mAppConfig.kefu_phone_number = dt.phone_number;

                            mAppConfig.upload_file_type = dt.upload_file_type;
                            mAppConfig.upload_file_api_address = dt.upload_file_api_address;
                            mAppConfig.upload_file_aliyun_access_id = dt.upload_file_aliyun_access_id;
                            mAppConfig.upload_file_aliyun_access_key = dt.upload_file_aliyun_access_key;
                            mAppConfig.upload_file_aliyun_oss_domain = dt.upload_file_aliyun_oss_domain;
                            mAppConfig.upload_file_aliyun_oss_name = dt.upload_file_aliyun_oss_name;
                            mAppConfig.default_kaibo_title = dt.kaibo_title;

                            mAppConfig.room_share_address = dt.room_share_address;

                            mAppConfig.zww_express_explain = dt.zww_express_explain;
                            mAppConfig.zww_express_contact = dt.zww_express_contact;
                            mAppConfig.zww_express_duihuan_tip = dt.zww_express_duihuan_tip;
                            mAppConfig.zww_express_money = dt.zww_express_money;
                            mAppConfig.new_user_reward = dt.new_user_reward;
                            mAppConfig.pay_month = dt.pay_month;
                            mAppConfig.pay_week = dt.pay_week;
                            mAppConfig.music_url = dt.music_url;
                            try {
                                // A missing or non-numeric count falls back to 0.
                                mAppConfig.zww_express_wwcount = Integer.valueOf(dt.zww_express_wwcount);
                            } catch (Exception e) {
                                mAppConfig.zww_express_wwcount = 0;
                            }

                            // An empty company name is replaced by the About_txt_6 string before
                            // saving.
                            if (TextUtils.isEmpty(dt.company_name)) {
                                dt.company_name = getResources().getString(R.string.About_txt_6);
                            }
                            mAppConfig.company_name = dt.company_name;

                            App.getApp().saveAppConfig(mAppConfig);
                            App.getApp().saveLevelListToPreference(configResponse.data);
                        }
                    } catch (Exception e) {
                    }
                    // Parse errors and non-200 responses also end here. The chain moves on if App
                    // holds any config, which may be one saved earlier; otherwise another attempt
                    // is made and counted toward maxCount.
                    if (App.getApp().getAppConfig() == null) { //配置信息为空，那么继续查询
                        queryConfigs();
                        return;
                    }
                    afterQueryConfig();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    queryConfigs();
                }


            });
            queryConfigCount++;
        }
    }


    private void afterQueryConfig() {
        queryLauncherImg();
    }

    /**
     * Sends the display width and content height as parameters. nextActivity runs on both success
     * and failure, so this step never stops startup; at worst, mLauncherImg stays null.
     */
    private void queryLauncherImg() { //查询启动图片
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("width", String.valueOf(DisplayUtils.getDisplayMetrics(LauncherActivity.this).widthPixels));
        actionParam.put("height", String.valueOf(DisplayUtils.getContentHeight(LauncherActivity.this)));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/ios_welcome?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                nextActivity();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    LauncerImgResponse launcerImgResponse = gson.fromJson(result, LauncerImgResponse.class);

                    if (launcerImgResponse.getApi_code().equals("200")) {
                        //成功
                        ArrayList<String> imgs = launcerImgResponse.data;
                        if (imgs != null && imgs.size() != 0) {
                            // Only the first URL in the list is used.
                            mLauncherImg = imgs.get(0);
                        }
                    }


                } catch (Exception e) {
                }

                nextActivity();
            }
        });
    }

    /**
     * Final step: the guide for a first use, or for a post-upgrade start that needs it; otherwise
     * the welcome screen.
     */
    private void nextActivity() {
        if (checkFirstUse()) {
            toGuide();
        } else {
            toWelcom();
        }
    }

    //检查版本更新
    private void checkVersonUpdate() {
        // First network step, reached from onPermissionOK. It strips everything after the first
        // underscore from the version name, so "2.3.1_beta" becomes "2.3.1". It deletes stale APKs
        // on a separate thread and asks the server for an update. A network failure retries under
        // checkVersionCount with the same maxCount cap, while an exception, a non-200 code or an
        // empty web URL skips ahead to the config query.
        if (checkVersionCount >= maxCount) {
            showToastShort(getResources().getString(R.string.Launcher_tip_2));
            finish();
        } else {
            try {
                mCurrentVersion = VersionUtil.getVersionName(this);
                mCurrentVersion = mCurrentVersion.split("_")[0];
                final String currentVersion = mCurrentVersion;
                // The APK directory scan runs on its own thread and does not delay the update
                // request. Each name containing .apk gives its version by dropping that suffix, so
                // 2.4.0.apk gives 2.4.0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File dir = new File(StoragePaths.APK_DIR);
                        if (dir.exists()) {
                            File[] files = dir.listFiles();
                            for (File f : files) {
                                if (f.getName().contains(".apk")) {
                                    String newVersion = f.getName().replace(".apk", "");
                                    int needUpDate = VersionUtil.compareVersion(currentVersion, newVersion);
                                    if (needUpDate == 1 || needUpDate == 0) { //比当前包更旧或者相等
                                        FileUtil.deleteFile(f);
                                    }
                                }

                            }
                        }
                    }
                }).start();

                HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
                actionParam.setAction("app_update");
                actionParam.put("platform", "android");
                actionParam.put("version", mCurrentVersion);
                HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "zww/action.php?", actionParam, new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Gson gson = new Gson();
                            AppUpdate entity = gson.fromJson(result, AppUpdate.class);
                            // An update is offered only with code "200" and a non-empty web URL,
                            // so the posted data always carries a web URL, while the APK URL may
                            // still be empty.
                            if (entity.getCode().equals("200") && !TextUtils.isEmpty(entity.getWebUrl())) {

                                mApkUrl = entity.url;
                                mWebUrl = entity.getWebUrl();
                                mUpdateVersion = entity.version;
                                if ("1".equals(entity.version_must)) {
                                    isForceUpDate = true;
                                }
                                // The holder is reused, and every field is overwritten before
                                // posting.
                                if (versionData == null) {
                                    versionData = new VersionData();
                                }
                                versionData.force = isForceUpDate;
                                versionData.apkUrl = mApkUrl;
                                versionData.webUrl = mWebUrl;
                                versionData.upversion = mUpdateVersion;
                                EventBus.getDefault().post(versionData); //主线程显示弹框
                            } else {
                                afterCheckVersion();
                            }
                        } catch (Exception e) {
                            afterCheckVersion();
                        }

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        checkVersonUpdate();
                    }
                });
            } catch (Exception ee) {
                afterCheckVersion();
            }
            checkVersionCount++;
        }
    }

    /**
     * Bridges the update step to the config step; it is called when there is no update, on errors,
     * and when the dialog is cancelled.
     */
    private void afterCheckVersion() {
        queryConfigs();
    }

    /**
     * The dialog is created only once, so its hide-skip setting is fixed from isForceUpDate at
     * that point. Opening the web page keeps the dialog up, downloading dismisses it first, and
     * cancel dismisses it and continues startup with the config query.
     */
    private void showUpDateTip() {
        if (mUpDateTip == null) {
            mUpDateTip = new ApkUpdateDialog(this);
            mUpDateTip.setHideSkip(isForceUpDate);
            mUpDateTip.setUpdateListener(new UpdateTipCallback() {
                @Override
                public void onOpenWeb() {
                    if (!TextUtils.isEmpty(mWebUrl)) {
                        openURL();
                    }
                }

                @Override
                public void onDownload() {
                    if (!TextUtils.isEmpty(mApkUrl)) {
                        mUpDateTip.dismiss();
                        downLoadApk();
                    }
                }

                @Override
                public void onCancel() {
                    mUpDateTip.dismiss();
                    afterCheckVersion();
                }
            });
        }
        mUpDateTip.show();
    }

    private void openURL() {
        startActivity(IntentUtil.getBrowserIntent(mWebUrl));
    }

    /**
     * Saves to APK_DIR followed by the version and .apk. A path that resolves outside APK_DIR,
     * such as a version containing "../", is refused with a network-error toast. An existing file
     * is installed directly only if preferences record that version as fully downloaded. Otherwise
     * the file is deleted and fetched again, with "_" plus the config's U appended to the APK URL.
     */
    private void downLoadApk() {
        lodingtxt = getResources().getString(R.string.Launcher_tip_3);
        String target = StoragePaths.APK_DIR + mUpdateVersion + ".apk";

        File file = new File(target);
        if (!isInsideDir(new File(StoragePaths.APK_DIR), file)) {
            showToastShort(getResources().getString(R.string.Tip_Net_E));
            return;
        }
        if (file.exists()) {
            if (isVersionLoaded(mUpdateVersion)) {
                ApkUtil.installApk(LauncherActivity.this, file.getPath());
                return;
            } else {
                file.delete();
            }
        }

        HttpClient.getInstance().downloadFile(mApkUrl + "_" + App.getApp().getAppConfig().U, target, new HttpCallback() {
            @Override
            public void onFileSaved(String filePath) {
                super.onFileSaved(filePath);
                showProgress(getResources().getString(R.string.Launcher_tip_4));
                setVersionLoaded(mUpdateVersion);
                dismissProgressAll();
                ApkUtil.installApk(LauncherActivity.this, filePath);
            }

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onDownloadProgress(long progress, long total, boolean done) {
                // An unknown size (total 0 or less) shows the text without a percentage.
                if (total <= 0) {
                    showProgress(lodingtxt);
                    return;
                }
                float progress_f = (float) progress / total;
                progress_f = progress_f * 100;


                // The percentage text is cut to five characters: 1234567 of 5000000 is about
                // 24.691 and shows as 24.69, and a full download prints as 100.0.
                String loaded = String.valueOf(progress_f);
                if (loaded.length() > 5) {
                    loaded = loaded.substring(0, 5);
                }
                showProgress(lodingtxt + " " + loaded + "%");
            }


        });

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. A separator is
     * appended to the base, so /data/apk2/x is not taken as inside /data/apk. An I/O error counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stored under "loadversion" in the same "version" preferences that checkFirstUse uses for the
     * version code.
     */
    private void setVersionLoaded(String versionNameTemp) {
        SharedPreferences sps = getSharedPreferences("version", MODE_PRIVATE);
        SharedPreferences.Editor editor = sps.edit();
        editor.putString("loadversion", versionNameTemp);
        editor.commit();
    }


    /**
     * When nothing has been stored, the value reads as an empty string.
     */
    private boolean isVersionLoaded(String versionName) {
        SharedPreferences sps = getSharedPreferences("version", MODE_PRIVATE);
        String localVersion = sps.getString("loadversion", "");

        return localVersion.equals(versionName);
    }


    /**
     * Back exits the whole app rather than only closing the splash screen.
     */
    @Override
    public void onBackPressed() {
        App.getApp().exitApplication(false);
    }

    /**
     * mLauncherImg goes along as picpath and may be null; finishing keeps the launcher out of the
     * back stack.
     */
    private void toWelcom() {
        Intent nextIntent = new Intent();
        nextIntent.putExtra("picpath", mLauncherImg);
        WelcomImgActivity.startFrom(this, nextIntent);
        finish();
    }

    /**
     * Same hand-off as toWelcom, but to the guide screen.
     */
    private void toGuide() {
        Intent nextIntent = new Intent();
        nextIntent.putExtra("picpath", mLauncherImg);
        AppGuideActivity.startFrom(this, nextIntent);
        finish();
    }
}
