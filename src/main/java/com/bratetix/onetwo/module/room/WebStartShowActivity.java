/*
 * Shows the start-broadcast screen as a web page and turns special links followed in that page
 * into native actions. On resume, a real start checks the user's play and verification state and
 * then asks for location. A non-real start opens the home screen and decodes a background image on
 * a worker thread; the image reaches the UI through EventBus as a BitmapData event. The page URL
 * carries the current city, and a location event that changes the city reloads the page. When the
 * page asks to create a room, its game id and password are stored and media permissions are
 * requested; once they are granted, PlayLiveActivity starts with those values and this screen
 * finishes. Other page requests are served from a local web cache directory, downloading on a
 * miss.
 */
package com.bratetix.onetwo.module.room;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.module.home.Home1Activity;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.main.LocationHelper;
import com.bratetix.onetwo.module.room.extra.VerifyTipDialog;
import com.bratetix.onetwo.net.HttpClient;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.FileStreamUtil;
import lib.util.FileUtil;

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
 * 开始直播
 */
@RuntimePermissions
public class WebStartShowActivity extends BaseActivity {
    private VerifyTipDialog mVerifyStartShowTip;
    private ImageView iv_bg;
    /**
     * Holder of the decoded background, shared between the loader thread and the main thread. It
     * is created, read and cleared only while synchronized on the activity.
     */
    private BitmapData bitmapData;
    private WebView webView;
    /**
     * URL of the first page load; shouldInterceptRequest lets exactly this URL go to the network
     * untouched.
     */
    private String startUrl;
    /**
     * Reused across skipToPlay calls; each call overwrites the same extra keys.
     */
    private Intent nextIntent;
    private String mGameId;
    /**
     * Sent on as roompwd. It starts as "0" and is replaced by whatever a create link carries,
     * which may be an empty string.
     */
    private String mPwd = "0";
    private String mCity;
    /**
     * City before the latest location event, used only to decide whether the page must reload.
     */
    private String previousCity;
    /**
     * Only a jscall_createRoom_ link changes this, setting it true exactly when its third field is
     * 1.
     */
    private boolean mEnableLocation = true;
    private ExecutorService mExecutorService;
    /**
     * Read from the isrealstart extra; an intent without that extra counts as a real start.
     */
    private boolean isRealStart = false;

    /**
     * @param isrealstart 是否真的要开始开播，还是只是加载背景图
     */
    public static void startFrom(Context context, boolean isrealstart) {
        Intent intent = new Intent(context, WebStartShowActivity.class);
        // This key must match the one read in onGetIntent and onNewIntent.
        intent.putExtra("isrealstart", isrealstart);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webstartshow);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        isRealStart = intent.getBooleanExtra("isrealstart", true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets its new mode here, and the following onResume acts on it.
        isRealStart = intent.getBooleanExtra("isrealstart", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subscription lasts until onDestroy unregisters it; onLocationChanged and
        // onLoadBitmap depend on it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Reused for every in-page navigation. Only the Referer entry is set, and it is overwritten on
     * each load.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initWebView();
        mCity = App.getApp().getLocation();
        // An empty stored location is replaced by the "locating" text, so the first page URL
        // carries a placeholder city until a location event arrives.
        if (mCity.isEmpty()) {
            mCity = getResources().getString(R.string.Location_ing);
        }
        loadWebUrl();
    }

    private void realStart() {
        // Location is requested only after checkVerify passes. A blocked user leaves the screen,
        // and an unverified user sees the verify dialog instead.
        if (checkVerify()) {
            WebStartShowPermissionHelper.requestLocationPermission(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so the checks and the location request
        // repeat each time the screen returns to the front.
        if (isRealStart) {
            realStart();
        } else {
            // In background-only mode the home screen opens on top, and this activity just
            // prepares the background image.
            Home1Activity.startFrom(this);
            loadBitmap();
        }
    }

    private String url;//上次加载的地址，用作Referer

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
        webView = findViewById(R.id.webView);
    }

    private void loadBitmap() {
        // The pool is created lazily and kept, so later resumes submit their tasks to the same
        // pool.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                BitmapData data;
                // The shutdown check and the creation of the holder happen under the activity
                // lock. onDestroy clears the holder under the same lock, so the two cannot
                // interleave.
                synchronized (WebStartShowActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                // Decoding runs outside the lock. A bitmap that is already decoded and not
                // recycled is reused, so later resumes only re-post it.
                Bitmap bm = data.bitmap;
                if (bm == null || bm.isRecycled()) {
                    bm = BitmapUtil.decodeResource(getResources(), R.drawable.startshow_bg);
                    // If the activity was destroyed during decoding, the fresh bitmap is recycled
                    // here, since nothing else would ever free it.
                    synchronized (WebStartShowActivity.this) {
                        if (mExecutorService.isShutdown()) {
                            if (bm != null) {
                                bm.recycle();
                            }
                            return;
                        }
                        data.bitmap = bm;
                    }
                }
                // The holder is posted even when decoding returned null; onLoadBitmap, subscribed
                // on the main thread, skips a holder without a usable bitmap.
                EventBus.getDefault().post(data);
            }
        });

    }

    private String addLocation = "?locationName=";

    /**
     * 处理页面发起的原生调用，已处理时返回true
     */
    private boolean checkUrlNative(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Markers are tested with contains in this order. jscall_createLiveRoom_ must come
            // before jscall_createLiveRoom, because the shorter marker would also match the longer
            // one.
            if (url.contains("jscall_createGameRoom_")) {
                // Example: a URL ending in jscall_createGameRoom_7_abc gives game id 7 and
                // password abc. With jscall_createGameRoom_7 the second field is missing, the
                // index fails, and the password stays empty.
                String next = url.split("jscall_createGameRoom_")[1];
                String[] nextSplit = next.split("_");
                String gameId = nextSplit[0];
                String pwd = "";
                try {
                    pwd = nextSplit[1];
                } catch (Exception e) {
                    // 未带密码
                }
                mGameId = gameId;
                mPwd = pwd;
                nextActivity();
                return true;
            } else if (url.contains("jscall_createLiveRoom_")) {
                // Everything after the marker is taken as the password without splitting on
                // underscores. For example, jscall_createLiveRoom_123 gives password 123 and an
                // empty game id.
                String[] nextSplit = url.split("jscall_createLiveRoom_");
                String pwd = "";
                try {
                    pwd = nextSplit[1];
                } catch (Exception e) {
                    // 未带密码
                }
                mGameId = "";
                mPwd = pwd;
                nextActivity();
                return true;
            } else if (url.contains("jscall_createLiveRoom")) {
                mGameId = "";
                mPwd = "";
                nextActivity();
                return true;
            } else if (url.contains("jscall_createRoom_")) {
                // This form reads three fields. For example, jscall_createRoom_5_pw_1 gives game
                // 5, password pw and location enabled; any third field other than 1 disables
                // location.
                String next = url.split("jscall_createRoom_")[1];
                String[] nextSplit = next.split("_");
                String gameId = nextSplit[0];
                String pwd = nextSplit[1];
                String lct = nextSplit[2];
                mGameId = gameId;
                mPwd = pwd;
                mEnableLocation = "1".equals(lct);
                nextActivity();
                return true;
            } else if (url.contains("jscall_close")) {
                finish();
                return true;
            }
        }
        // False makes shouldOverrideUrlLoading load the URL as an ordinary page.
        return false;
    }

    private void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setUserAgentString("User-Agent:Android");//设置useragent,部分页面被限制使用
        ws.setAllowFileAccess(true); //设置可以访问文件
        ws.setSupportZoom(true);//支持缩放（总开关）
        ws.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setAppCacheEnabled(true);

        ws.setDomStorageEnabled(true);
        // Text zoom is fixed at 100 percent so the system font size does not rescale the page.
        ws.setTextZoom(100);
        webView.setBackgroundColor(Color.TRANSPARENT);
        ws.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!checkUrlNative(url)) {
                    extraHeaders.put("Referer", WebStartShowActivity.this.url);
                    view.loadUrl(url, extraHeaders);
                    WebStartShowActivity.this.url = url;
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                if (url.equals(startUrl)) {
                    return super.shouldInterceptRequest(webView, url);
                }
                // Stripping the game path turns the rest of the URL into a relative path, which is
                // used under both the cache directory and the temp directory.
                String path = url.replace(gamePath, "");
                File file = new File(StoragePaths.WEB_DIR + path);
                File tempFile = new File(StoragePaths.TEMP_DIR + path);
                // Paths that resolve outside either directory, for example through .. segments,
                // are left to the web view's own loading.
                if (!isInsideDir(StoragePaths.WEB_DIR, file) || !isInsideDir(StoragePaths.TEMP_DIR, tempFile)) {
                    return super.shouldInterceptRequest(webView, url);
                }
                // On a cache hit the stored file is streamed with no network request. If opening
                // it fails, the code goes on to a fresh download.
                if (file.exists()) {
                    try {
                        return new WebResourceResponse("", "", FileStreamUtil.openInputStream(file));
                    } catch (FileNotFoundException e) {
                    }
                }

                // 下载到临时目录后复制进缓存，再返回缓存数据
                boolean b = HttpClient.getInstance().downloadFileSync(url, tempFile.getAbsolutePath(), null);
                // The download is synchronous, so this request waits for it. The cached file is
                // served only if both the download and the copy into the cache succeed; otherwise
                // the web view loads the URL itself.
                if (b) {
                    boolean copy = FileUtil.tryCopyFile(tempFile.getAbsolutePath(), file.getAbsolutePath());
                    if (copy) {
                        try {
                            return new WebResourceResponse("", "", FileStreamUtil.openInputStream(file));
                        } catch (FileNotFoundException e) {
                        }
                    }
                }
                return super.shouldInterceptRequest(webView, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Prefix of this screen's page and resource URLs; shouldInterceptRequest strips it to build
     * cache paths.
     */
    private String gamePath = ApiEndpoints.API_BASE_URL + "game/";
    private String gameVersion = "select_game0915/";

    /**
     * Compares canonical paths, so symbolic links and .. segments are resolved first. The
     * separator suffix stops a sibling such as web2 from passing for web, and the base directory
     * itself does not count as inside. Any I/O error counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadWebUrl() {
        // Example: with city Beijing this gives the API base URL followed by
        // game/select_game0915/?locationName=Beijing.
        startUrl = gamePath + gameVersion + addLocation + mCity;
        webView.loadUrl(startUrl);
    }


    private void nextActivity() {
        // Every create-room link ends here. The room opens only from skipToPlay, once camera and
        // microphone are granted.
        WebStartShowPermissionHelper.requestMediaPermission(this);
    }

    @Override
    protected void onDestroy() {
        // Shutting the pool down first lets a loader task that is still running see isShutdown
        // under the lock and recycle its own bitmap instead of storing it.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // The bitmap is recycled under the loader's lock, so a new one cannot be stored while this
        // one is freed.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }

        // Unregistering here keeps location and bitmap events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Returns true only when the user may start. Blocked users get a toast and the screen closes.
     * Unverified users see the verify dialog when the app config requires verification. Everyone
     * else passes.
     */
    private boolean checkVerify() {
        boolean verified = false;
        if (App.getApp().getUserInfo().isNoPlay()) {
            showToastLong(getResources().getString(R.string.StartShow_tip_3));
            finish();
        } else if (App.getApp().getUserInfo().isVerified()) {
            verified = true;
        } else if (App.getApp().getAppConfig().need_person_verify) {
            //未审核
            showVerifyTip();
        } else {
            verified = true;
        }
        return verified;
    }

    private void showVerifyTip() {
        // The dialog is created once and reused on later resumes.
        if (mVerifyStartShowTip == null) {
            mVerifyStartShowTip = new VerifyTipDialog(WebStartShowActivity.this);
            mVerifyStartShowTip.setListener(new VerifyTipDialog.VerifyListener() {

                @Override
                public void onConfirm() {
                    // A user who is neither verified nor under review goes to the identity form;
                    // otherwise the review-status screen opens.
                    if ((!App.getApp().getUserInfo().isVerified())
                            && (!App.getApp().getUserInfo().isVerifing())) {
                        IdentityActivity.startFrom(WebStartShowActivity.this, null);
                    } else {
                        IdentingActivity.startFrom(WebStartShowActivity.this, null);
                    }
                }

                @Override
                public void onDismissed() {
                    WebStartShowActivity.this.finish();
                }

            });
        }
        mVerifyStartShowTip.show();
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        // onLocationChanged handles the AMapLocation events and stops the location helper after
        // the first one.
        LocationHelper.getInstance().startLocation();
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(PermissionRequest request) {
        // No rationale is shown; the request is re-issued at once.
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Location_failure));
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void skipToPlay() {
        // The extras carry the page's choices: game id (empty for live rooms), password, city and
        // whether location is enabled.
        if (nextIntent == null) {
            nextIntent = new Intent();
        }
        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("roompwd", mPwd);
        if (TextUtils.isEmpty(mCity)) {
            //未取得城市时使用默认值
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);

        PlayLiveActivity.startFrom(this, nextIntent);
        // This screen finishes right after the live room starts, so leaving the live room does not
        // return here.
        finish();
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void showMediaPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for both request codes go to the helper, which calls the matching callback
        // above.
        WebStartShowPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation location) {
        previousCity = mCity;
        // Error code 0 counts as success; any other code, or a null event, falls back to the
        // default city text.
        if (location != null && location.getErrorCode() == 0) {
            mCity = location.getCity();
        } else {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        LocationHelper.getInstance().stopLocation();


        // The page reloads only when the city text changed, for example when the "locating"
        // placeholder is replaced by a real city.
        if (!previousCity.equals(mCity)) {
            loadWebUrl();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bean) {
        // Shows the bitmap posted by loadBitmap unless it is missing or already recycled by
        // onDestroy.
        if (bean != null) {
            Bitmap bm = bean.bitmap;
            if (bm != null && !bm.isRecycled()) {
                iv_bg.setImageBitmap(bm);
            }
        }
    }
}
