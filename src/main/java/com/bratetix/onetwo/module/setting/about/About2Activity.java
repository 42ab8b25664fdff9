/*
 * Shows the app's version and company name, loads a list of about entries from the server into a
 * RecyclerView, and runs an update check on request that can end in an APK download and install.
 * HTTP callbacks never refresh views themselves: they post AboutListData or the shared versionData
 * through EventBus, and the MAIN-thread onChanged subscribers refresh the adapter or show
 * ApkUpdateDialog. The update fields written by the check's callback are later read by the dialog
 * listener and downLoadApk, so a download needs a check that returned code 200. A
 * SharedPreferences entry records which version finished downloading.
 */
package com.bratetix.onetwo.module.setting.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.module.launcher.ApkUpdateDialog;
import com.bratetix.onetwo.module.launcher.UpdateTipCallback;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.pojo.launcher.AppUpdate;
import com.bratetix.onetwo.pojo.setting.AboutDetailResponse;
import com.bratetix.onetwo.pojo.setting.AboutItem;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.ApkUtil;
import lib.util.FileUtil;
import lib.util.IntentUtil;
import lib.util.VersionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class About2Activity extends BaseActivity {


    private ImageView iv_back;
    private ImageView iv_logo;

    private TextView tv_version;
    private TextView tv_company;
    private LinearLayout updateLL;
    private MyRecyclerView rv_item;//条目列表

    private ItemAdapter mAdapter;
    /**
     * The same list instance handed to ItemAdapter, so getDetails edits it in place and the view
     * only needs notifyDataSetChanged.
     */
    private ArrayList<AboutItem> mDetails;

    /**
     * Version name cut at its first underscore, e.g. 2.3.1_x becomes 2.3.1; sent with the update
     * request and compared against saved package names.
     */
    private String mCurrentVersion;
    /**
     * These three stay null until an update response returns code 200.
     */
    private String mApkUrl;
    private String mWebUrl;
    private String mUpdateVersion;
    /**
     * Carries no data; each post of this one instance only signals that the list should be
     * redrawn.
     */
    private AboutListData aboutListData = new AboutListData();
    /**
     * Only ever switched to true, by a response whose version_must is 1, and then stays true for
     * this activity instance.
     */
    private boolean isForceUpDate = false;
    /**
     * Posted after every update check; its fields are overwritten only on a 200 response, so they
     * keep the last successful result.
     */
    private VersionData versionData = new VersionData();

    /**
     * Built on the first update prompt and reused for later prompts.
     */
    private ApkUpdateDialog mUpDateTip;
    private String lodingtxt = "";

    public static void startFrom(Context context) {
        Intent starter = new Intent(context, About2Activity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroy bounds the time in which both onChanged
        // subscribers receive posts.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initList runs before getDetails because the response callback clears mDetails and the
        // subscriber calls mAdapter, both created there.
        showVersion();
        initList();
        getDetails();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_company = (TextView) findViewById(R.id.tv_company);
        updateLL = (LinearLayout) findViewById(R.id.updateLL);
        rv_item = (MyRecyclerView) findViewById(R.id.rv_item);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_company.setText(App.getApp().getAppConfig().company_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        updateLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.updateLL:
                // Each tap runs a fresh check behind a progress dialog that the VersionData
                // subscriber dismisses.
                checkVersonUpdate();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // After this, posts from requests still in flight no longer reach the screen; the listener
        // cache is emptied as well.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mDetails = new ArrayList<>();
        mAdapter = new ItemAdapter(this, mDetails);
        rv_item.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_item.setAdapter(mAdapter);
    }

    private void getDetails() {
        // No query parameters are sent; only onSuccess is handled, so a network failure leaves the
        // list as it was.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/about_page_list?", null, new HttpCallback() {
            @Override
            public void onSuccess(String json) {

                try {
                    Gson gson = new Gson();
                    AboutDetailResponse response = gson.fromJson(json, AboutDetailResponse.class);
                    // A null code throws here and lands in the catch, giving the JSON parse toast;
                    // any code other than 200 leaves the list untouched.
                    if (response.getCode().equals("200")) {
                        ArrayList<AboutItem> temp = response.data;
                        // Cleared first, so a 200 response with null or empty data ends with an
                        // empty list rather than old entries.
                        mDetails.clear();
                        if (temp == null || temp.size() == 0) {
                        } else {
                            mDetails.addAll(temp);
                        }
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Posted outside the try, so the adapter is notified even after a parse error.
                EventBus.getDefault().post(aboutListData);

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChanged(AboutListData data) {
        mAdapter.notifyDataSetChanged();
    }

    private void showVersion() {
        mCurrentVersion = VersionUtil.getVersionName(this).split("_")[0];
        tv_version.setText(mCurrentVersion);
    }

    private void checkVersonUpdate() {
        showProgress();

        try {
            // Read again inside the try so a failure to get the version name is caught and
            // reported with About_tip_1.
            mCurrentVersion = VersionUtil.getVersionName(this).split("_")[0];

            //清除已经无效的安装包
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on its own thread, at the same time as the request below, so deleting
                    // files does not block the UI.
                    File file = new File(StoragePaths.APK_DIR);
                    if (file.exists()) {
                        for (File apk : file.listFiles()) {
                            if (apk.getName().contains(".apk")) {
                                // A file named 2.4.0.apk gives 2.4.0 for the comparison; names
                                // without .apk are skipped.
                                String temp = apk.getName().replace(".apk", "");
                                int result = VersionUtil.compareVersion(mCurrentVersion, temp);
                                if (result == 1 || result == 0) {//本地的版本号小于等于当前版本，说明安装包过期了，需要删除
                                    FileUtil.deleteFile(apk);
                                }
                            }
                        }
                    }
                }
            }).start();

            // The request carries action app_update, platform android and the trimmed current
            // version.
            ActionParam param = new ActionParam();
            param.setAction("app_update");
            param.put("platform", "android");

            param.put("version", mCurrentVersion);

            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {
                @Override
                public void onSuccess(String json) {

                    try {
                        Gson gson = new Gson();
                        AppUpdate update = gson.fromJson(json, AppUpdate.class);
                        if (update.getCode().equals("200")) {
                            mApkUrl = update.url;
                            mWebUrl = update.getWebUrl();
                            mUpdateVersion = update.version;
                            // Any other value, including null, leaves isForceUpDate as it was.
                            if ("1".equals(update.version_must)) {
                                isForceUpDate = true;
                            }
                            if (versionData == null) {
                                versionData = new VersionData();
                            }
                            versionData.force = isForceUpDate;
                            versionData.apkUrl = mApkUrl;
                            versionData.webUrl = mWebUrl;
                            versionData.upversion = mUpdateVersion;

                        } else {
                            showToastShort(getResources().getString(R.string.About_tip_2));
                        }

                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }

                    // Posted on success, non-200 and parse error alike, so the progress dialog is
                    // always dismissed; the subscriber decides whether to prompt.
                    EventBus.getDefault().post(versionData);
                }

                @Override
                public void onFailure(Throwable ex) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                    // The network failure path posts too, for the same reason.
                    EventBus.getDefault().post(versionData);
                }
            });
        } catch (Exception e) {
            //未找到相关版本号的情况
            showToastShort(getResources().getString(R.string.About_tip_1));
            // Also posted here so the dialog closes when the version name cannot be read.
            EventBus.getDefault().post(versionData);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChanged(VersionData data) {
        // Dismisses first; a prompt follows only when at least one of apkUrl and webUrl is
        // non-empty, e.g. both null means no dialog.
        dismissProgress();
        if (data == null) {
            return;
        }
        if (TextUtils.isEmpty(data.apkUrl) && TextUtils.isEmpty(data.webUrl)) {
            return;
        }
        showUpDateTip();
    }

    private void showUpDateTip() {
        if (mUpDateTip == null) {
            mUpDateTip = new ApkUpdateDialog(this);

            // isForceUpDate is read only when the dialog is first built, so a force flag from a
            // later check does not change an existing dialog.
            mUpDateTip.setHideSkip(isForceUpDate);
            mUpDateTip.setUpdateListener(new UpdateTipCallback() {
                @Override
                public void onOpenWeb() {//去某个地址更新
                    // The dialog stays open after the browser is launched; nothing happens when
                    // mWebUrl is empty.
                    if (!TextUtils.isEmpty(mWebUrl)) {
                        openURL();
                    }
                }

                @Override
                public void onDownload() {//下载安装包
                    // The dialog is dismissed only when there is a package URL to fetch.
                    if (!TextUtils.isEmpty(mApkUrl)) {
                        mUpDateTip.dismiss();
                        downLoadApk();
                    }
                }

                @Override
                public void onCancel() {//取消
                    mUpDateTip.dismiss();
                }
            });
        }
        mUpDateTip.show();
    }

    private void openURL() {
        Intent intent = IntentUtil.getBrowserIntent(mWebUrl);
        startActivity(intent);
    }

    private void downLoadApk() {
        lodingtxt = getResources().getString(R.string.Launcher_tip_3);
        // Saved as the APK directory plus the version plus .apk, the same naming the cleanup pass
        // turns back into a version.
        String apkFile = StoragePaths.APK_DIR + mUpdateVersion + ".apk";
        File apk = new File(apkFile);
        // Stops without any message when the built path resolves outside the APK directory.
        if (!isInsideApkDir(apk)) {
            return;
        }
        // An existing file is reused only if preferences mark this version as fully downloaded;
        // otherwise it is deleted and fetched again.
        if (apk.exists()) {
            if (isVersionLoaded(mUpdateVersion)) {
                ApkUtil.installApk(this, apk.getPath());
                return;
            }
            apk.delete();
        }

        HttpClient.getInstance().downloadFile(mApkUrl + "_" + App.getApp().getAppConfig().U, apkFile, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                super.onFailure(ex);
                // On failure the loaded-version mark is not written, so the partial file is
                // deleted by the next attempt.
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onDownloadProgress(long count, long current, boolean done) {
                // A non-positive second argument shows the bare label, which avoids dividing by
                // zero.
                if (current <= 0) {
                    showProgress(lodingtxt);
                    return;
                }
                // E.g. 1 and 3 give about 33.3333, trimmed to 33.33; 512 and 2048 give 25.0, which
                // is kept whole.
                String progress = (float) count / current * 100 + "";
                if (progress.length() > 5) {
                    progress = progress.substring(0, 5);
                }
                showProgress(lodingtxt + " " + progress + "%");
            }

            @Override
            public void onFileSaved(String filepath) {
                super.onFileSaved(filepath);
                showProgress(getResources().getString(R.string.Launcher_tip_4));
                // Marking before installing lets a later download request install this file
                // directly instead of fetching it.
                setVersionLoaded(mUpdateVersion);
                dismissProgressAll();
                //安装apk
                ApkUtil.installApk(About2Activity.this, filepath);
            }
        });
    }

    private boolean isInsideApkDir(File file) {
        try {
            // Canonical paths resolve .. parts; a separator is appended so a sibling folder whose
            // name merely begins with the base name does not count as inside, and an IOException
            // counts as outside.
            String base = new File(StoragePaths.APK_DIR).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void setVersionLoaded(String version) {
        // Private preferences file version, key loadversion, the same entry isVersionLoaded reads;
        // commit writes before installApk is called.
        SharedPreferences pref = this.getSharedPreferences("version", this.MODE_PRIVATE);

        //获取Editor对象
        SharedPreferences.Editor editor = pref.edit();

        //写入key-values数据元素
        editor.putString("loadversion", version);

        //提交数据
        editor.commit();
    }

    private boolean isVersionLoaded(String version) {
        SharedPreferences pref = this.getSharedPreferences("version", this.MODE_PRIVATE);

        // Defaults to an empty string, so before any download completes no real version matches.
        String loadedversion = pref.getString("loadversion", "");
        if (loadedversion.equals(version)) {
            return true;
        }
        return false;
    }


    /**
     * Binds AboutItem titles into item_about_list rows and gives each row a click listener from
     * the per-id cache.
     */
    private class ItemAdapter extends BaseAdapter<AboutItem, TitleViewHolder> {

        public ItemAdapter(Context context, ArrayList<AboutItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_about_list, parent, false);
        }

        @Override
        protected TitleViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new TitleViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(TitleViewHolder holder, int position) {
            AboutItem item = getItem(position);

            holder.titleView.setText(item.title);

            //绑定事件
            holder.itemView.setOnClickListener(addItemListener(item.id, item));
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;//文字

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }


    /**
     * Created on first bind and emptied in onDestroy.
     */
    private HashMap<String, ItemClickListener> mAboutItemListeners;//internid--listener

    /**
     * A later item with an id already cached gets the first item's listener and so opens that
     * item's address.
     */
    private ItemClickListener addItemListener(String internid, AboutItem item) {
        if (mAboutItemListeners == null) {
            mAboutItemListeners = new HashMap<>();
        }
        ItemClickListener listener = mAboutItemListeners.get(internid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mAboutItemListeners.put(internid, listener);
        }

        return listener;
    }

    private void clearItemListener() {
        if (mAboutItemListeners != null) {
            mAboutItemListeners.clear();
        }
    }

    /**
     * Opens WebActivity with the item's http_address and title as the url and title extras.
     */
    private class ItemClickListener implements View.OnClickListener {
        private AboutItem item;

        public ItemClickListener(AboutItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            //WEB页面跳转
            Intent it = new Intent();
            it.putExtra("url", item.http_address);
            it.putExtra("title", item.title);
            WebActivity.startFrom(About2Activity.this, it);
        }
    }
}
