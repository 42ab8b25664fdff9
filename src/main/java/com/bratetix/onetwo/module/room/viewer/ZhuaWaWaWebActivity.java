/*
 * Hosts a Tencent X5 WebView whose address and title come from the launching intent, and lets the
 * loaded page drive native screens and audio. afterOnCreate configures the WebView and loads the
 * address. Each navigation the page starts goes through shouldOverrideUrlLoading and then
 * checkUrlNative, which treats marker substrings in the URL as commands: open a screen, play or
 * stop sound, share, recharge. URLs that are not commands are either handed to a payment app,
 * opened in an external browser when the host differs, or loaded in place with a Referer header.
 * Page file inputs open a camera/gallery chooser with request code 2, and the result returns
 * through onActivityResult to whichever WebView callback is pending. PayData events posted on
 * EventBus call back into the page's JavaScript, and two MediaPlayers (looping background music
 * and a button click) are released in onDestroy.
 */
package com.bratetix.onetwo.module.room.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.module.dynamic.publish.PublishPicActivity;
import com.bratetix.onetwo.module.dynamic.publish.RecordVideoPreActivity;
import com.bratetix.onetwo.module.personal.balance.MyBalance2Activity;
import com.bratetix.onetwo.module.personal.balance.PayData;
import com.bratetix.onetwo.module.personal.wawa.MyWaWaActivity;
import com.bratetix.onetwo.module.room.StartShowActivity;
import com.bratetix.onetwo.module.room.viewer.jsbridge.JsBridge;
import com.bratetix.onetwo.widget.activity.ShareActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.util.IntentUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhuaWaWaWebActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_share;
    private TextView tv_title;

    private WebView webView;
    private View framView;
    /**
     * The address of the current page. It is replaced on every in-place navigation and serves both
     * as the Referer and as the host that later links are compared against.
     */
    private String url;
    private String title;
    private String sharepic;
    private String shareurl;
    /**
     * Set once a payment app has been launched, so that onResume closes this screen when the user
     * comes back.
     */
    private boolean isH5Pay = false;

    /**
     * Reused for every in-place load. Only the Referer entry is ever written, and it is
     * overwritten each time.
     */
    private Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Pending single-Uri callback from the older file-chooser entry points. It is cleared once a
     * value has been delivered.
     */
    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    /**
     * Pending array callback from onShowFileChooser. When both this and mUploadMessage are set,
     * this one takes priority in onActivityResult.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * The file the camera apps are told to write to. It is returned to the page when a chooser
     * result arrives without its own data.
     */
    private Uri imageUri;// 表单的图片地址

    /**
     * Reuses the caller's intent so its extras reach onGetIntent, and setClass retargets it at
     * this activity. openurl commands use this to open a nested copy of the screen.
     */
    public static void startFrom(Context context, Intent data) {
        if (data == null) {
            data = new Intent(context, ZhuaWaWaWebActivity.class);
        } else {
            data.setClass(context, ZhuaWaWaWebActivity.class);
        }
        context.startActivity(data);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zhuawawa_web);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        String extraMap = intent.getStringExtra("extraMap");
        if (TextUtils.isEmpty(extraMap)) {
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        } else {
            try {
                JSONObject object = new JSONObject(extraMap);
                title = object.optString("webtitle");
                url = object.optString("weburl");
                if (!TextUtils.isEmpty(url)) {
                    url += "&token=" + App.getApp().getUserInfo().token;
                }
            } catch (JSONException e) {
                // A malformed extraMap leaves both values empty, so the fallback below loads the
                // API base address instead.
                title = "";
                url = "";
            }
        }
        if (TextUtils.isEmpty(url)) {
            url = ApiEndpoints.API_BASE_URL;
        }
        sharepic = intent.getStringExtra("sharepic");
        shareurl = intent.getStringExtra("shareurl");
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The share button is shown only when both the picture and the link are present. INVISIBLE
        // keeps its space in the title bar, so the title does not shift.
        if (!TextUtils.isEmpty(sharepic) && !TextUtils.isEmpty(shareurl)) {
            iv_share.setVisibility(View.VISIBLE);
        } else {
            iv_share.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //让页面不息屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered here and unregistered in onDestroy. This lets onPayBack receive PayData
        // events for the whole life of the activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        initWebview();
        webView.loadUrl(url);

    }

    @Override
    protected void onDestroy() {
        // Both players are stopped before the cached asset descriptor is closed, because the
        // background player may still be reading from it.
        stopBGM();
        stopBtn();
        if (mAssetFileDescriptor != null) {
            try {
                mAssetFileDescriptor.close();
            } catch (IOException e) {
            }
            mAssetFileDescriptor = null;
        }
        EventBus.getDefault().unregister(this);
        // Loading an empty document before destroy clears out the page that was running in the
        // WebView.
        webView.loadData("", "text/html", "UTF-8");
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_share = (ImageView) findViewById(R.id.iv_share);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        webView = (WebView) findViewById(R.id.webview);
        framView = findViewById(R.id.framView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                share();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, but isH5Pay is false then. It is true only after the
        // WebView client has launched a payment app, so returning from that app closes this page.
        if (isH5Pay) {
            finish();
        }
    }

    private void share() {
        Intent data = new Intent();
        data.putExtra("mode", ShareActivity.MODE_WEB_SHARE);
        data.putExtra("sharetitle", title);
        data.putExtra("sharedes", title);
        data.putExtra("sharepic", sharepic);
        data.putExtra("shareurl", shareurl);
        ShareActivity.startFrom(this, data);
    }

    /**
     * Returns true when the URL was consumed as a command, and the WebView client then does not
     * load it. Rules are tested in order and the first match wins. An empty or null URL is never a
     * command.
     */
    private boolean checkUrlNative(String url) {
        Log.d("checkUrlNative", "checkUrlNative: " + url);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.endsWith("zww/")) {
            finish();
            return true;
        }
        // The feedback and help pages open in a separate WebActivity with fixed query parameters
        // appended, and this page stays open behind them.
        if (url.contains("feedback.php")) {
            Intent intent = new Intent();
            intent.putExtra("url", url + "?testwx=1&from=android");
            WebActivity.startFrom(this, intent);
            return true;
        }
        if (url.contains("mydolls.php")) {
            MyWaWaActivity.startFrom(ZhuaWaWaWebActivity.this, null);
            finish();
            return true;
        }
        if (url.contains("help.php")) {
            Intent intent = new Intent();
            intent.putExtra("url", url + "?testwx=1&from=android");
            WebActivity.startFrom(this, intent);
            return true;
        }
        if (url.contains("jscallnative_type_0")) {
            PublishPicActivity.startFrom(ZhuaWaWaWebActivity.this, null);
            //点击发布动态
            return true;
        }
        if (url.contains("jscallnative_type_1")) {
            RecordVideoPreActivity.startFrom(ZhuaWaWaWebActivity.this, null);//录制小视频
            //点击录制视频
            return true;
        }
        if (url.contains("jscallnative_type_2")) {
            StartShowActivity.startFrom(ZhuaWaWaWebActivity.this, null);//直播页面
            //点击直播
            return true;
        }
        // Everything after the marker is the dynamic id. For example, "x/jscallnative_type_3_88"
        // splits into "x/" and "88". The -1 limit keeps a trailing empty piece, so a URL ending in
        // the marker gives an empty id rather than a one-element array.
        if (url.contains("jscallnative_type_3_")) {
            String[] item = url.split("jscallnative_type_3_", -1);
            String dynamidid = item[1];
            Intent intent = new Intent();
            intent.putExtra("dynamicid", dynamidid);
            DynamicDetailActivity.startFrom(this, intent);
            return true;
        }
        // Consumed with no action, so the marker URL is never loaded as a page.
        // jscallnative_refresh_balance below works the same way.
        if (url.contains("loadComplete")) {
            //加载完成
            return true;
        }

        if (url.contains("jscallnative_music_on")) {
            //播放音乐

            playBGM();
            return true;
        }

        if (url.contains("jscallnative_music_off")) {
            //关闭音乐

            stopBGM();
            return true;
        }
        if (url.contains("jscallnative_btn_play")) {
            playBtn();
            return true;
        }

        if (url.contains("jscallnative_refresh_balance")) {
            //刷新余额
            return true;
        }

        if (url.contains("jscallnative_pay")) {
            //充值
            MyBalance2Activity.startFrom(this, null);
            return true;
        }
        // The target address is whatever follows the marker, and it opens in a new instance of
        // this screen. If nothing follows the marker, split returns a single element, and the
        // resulting index error is absorbed by the catch while the URL still counts as handled.
        if (url.contains("jscallnative_openurl_")) {
            try {
                String[] temp = url.split("jscallnative_openurl_");
                String url2 = temp[1];
                Intent intent = new Intent();
                intent.putExtra("url", url2);
                ZhuaWaWaWebActivity.startFrom(this, intent);
            } catch (Exception e) {

            }
            return true;
        }
        // Shares using the signed-in user's nickname and resolved avatar URL. Any failure while
        // reading the user info is swallowed, and the URL still counts as handled.
        if (url.contains("jscallnative_roomshare")) {
            try {
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_WAWA_SHARE);
                intent.putExtra("nickname", App.getApp().getUserInfo().nickname);
                intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(App.getApp().getUserInfo().avatar));
                ShareActivity.startFrom(this, intent);
            } catch (Exception e) {

            }
            return true;
        }
        return false;
    }

    private void initWebview() {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Replaces the WebView's default user agent completely with this literal string.
        settings.setUserAgentString("User-Agent:Android");
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setJavaScriptEnabled(true);

        // Exposes a JsBridge to page scripts under the global name zwwapp. This is a second
        // channel alongside the URL markers handled in checkUrlNative.
        webView.addJavascriptInterface(new JsBridge(this), "zwwapp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The method always returns true, so the WebView never navigates by itself. Every
                // non-command URL is loaded, or handed off, explicitly below.
                if (!checkUrlNative(url)) {
                    if (url.startsWith("alipays://") || url.startsWith("weixin://")) {
                        try {
                            Intent intent = IntentUtil.parseIntent(url);
                            startActivity(intent);
                            // Set only if startActivity did not throw, so a missing payment app
                            // leaves the page open after resume.
                            isH5Pay = true;
                        } catch (Exception e) {

                        }
                        return true;
                    }
                    // A page of another host opens in the browser, away from the bridge and the
                    // token.
                    String host = Uri.parse(ZhuaWaWaWebActivity.this.url).getHost();
                    // When the current page address has no host, this comparison is skipped and
                    // the link loads in place.
                    if (host != null && !host.equals(Uri.parse(url).getHost())) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {

                        }
                        return true;
                    }
                    extraHeaders.put("Referer", ZhuaWaWaWebActivity.this.url);
                    view.loadUrl(url, extraHeaders);
                    // Updated after the load, so the next navigation sends this page as its
                    // Referer and compares hosts against it.
                    ZhuaWaWaWebActivity.this.url = url;

                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page titled "weixin" never replaces the bar text.
                if ("weixin".equals(title)) {
                    return;
                }
                // The page title is used only when no title came from the intent. Once set, later
                // titles are ignored, so the first page's title sticks.
                if (TextUtils.isEmpty(ZhuaWaWaWebActivity.this.title)) {
                    ZhuaWaWaWebActivity.this.title = title;
                    tv_title.setText(title);
                }

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //进度条
                framView.setAlpha(1 - (newProgress / 100.0f));
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true takes ownership of the callback. onActivityResult must eventually
                // call onReceiveValue on it, even with null on cancel.
                mUploadCallbackAboveL = filePathCallback;
                take();
                return true;
            }

            // These overloads serve the older single-Uri form of the file-chooser callback and
            // share the same chooser flow through take().
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                take();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsgc, String acceptType) {
                mUploadMessage = uploadMsgc;
                take();

            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                take();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the one take() uses. A result with no pending callback is dropped.
        if (requestCode == 2) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            if (null != mUploadCallbackAboveL) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (null != mUploadMessage) {
                if (result == null) {
                    // When a result carries no data, the camera is assumed to have written to
                    // imageUri, which is delivered on RESULT_OK. On cancel, null is delivered so
                    // the page is not left waiting.
                    mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK ? imageUri : null);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }


    }

    @TargetApi(21)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 2 || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        if (results != null) {
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        } else {
            results = resultCode == Activity.RESULT_OK ? new Uri[]{imageUri} : null;
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        }

    }

    private void take() {
        // Each call creates a fresh target path, Pictures/MyApp/IMG_<millis>.jpg on shared
        // storage. The directory is created if it is missing.
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        imageUri = Uri.fromFile(file);

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one explicit capture intent per installed camera app, each told through
        // EXTRA_OUTPUT to write to imageUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(i);

        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        // The gallery picker is the main choice, and the camera intents are added as extra entries
        // in the same chooser.
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        startActivityForResult(chooserIntent, 2);
    }

    /**
     * Runs on the main thread because WebView calls must happen there. It tells the page about a
     * finished payment by calling its pay_success_callback function.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayBack(PayData data) {
        if (webView != null) {
            webView.loadUrl("javascript:pay_success_callback()");
        }
    }

    private MediaPlayer mMediaPlayer;
    private MediaPlayer mMediaPlayerBtn;
    /**
     * Opened once for the bundled background track and reused on every replay. It stays open until
     * onDestroy closes it.
     */
    private AssetFileDescriptor mAssetFileDescriptor;
    /**
     * Cached path of the downloaded track. An empty string means none is configured, and because
     * that is non-null, the config is not read again.
     */
    private String mLocalMusic;
    private File mLocalMusicFile;

    /**
     * Plays the bundled click sound through its own player, so it can overlap the background
     * music. The asset descriptor is closed right after setDataSource, since the player no longer
     * needs it.
     */
    public void playBtn() {
        if (mMediaPlayerBtn == null) {
            mMediaPlayerBtn = new MediaPlayer();
        } else {
            if (mMediaPlayerBtn.isPlaying()) {
                mMediaPlayerBtn.stop();
                mMediaPlayerBtn.release();
                mMediaPlayerBtn = null;
                playBtn();
            }
        }
        try {

            mMediaPlayerBtn.reset();
            AssetFileDescriptor fileDescriptor = getAssets().openFd("music/btn.mp3");
            try {
                mMediaPlayerBtn.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            } finally {
                fileDescriptor.close();
            }

            mMediaPlayerBtn.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare() is synchronous, and failures (IOException) are silently ignored, so a
            // missing asset just means no sound plays.
            mMediaPlayerBtn.prepare();
            mMediaPlayerBtn.setVolume(1, 1);
            mMediaPlayerBtn.start();

        } catch (IOException e) {
        }
    }

    private void stopBtn() {
        if (mMediaPlayerBtn != null) {
            try {
                mMediaPlayerBtn.stop();
                mMediaPlayerBtn.release();
            } catch (Exception e) {
            }
            mMediaPlayerBtn = null;
        }
    }

    private void playBGM() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                playBGM();
            }
        }
        try {
            mMediaPlayer.reset();
            if (mLocalMusic == null) {
                mLocalMusic = getLocalMusic();
            }
            boolean useLocal = false;
            // A downloaded copy of the track is preferred. Existence is checked on every play, so
            // a file that arrives later is picked up on the next call.
            if (!TextUtils.isEmpty(mLocalMusic)) {//可能下载下来了，所以先用下载的
                if (mLocalMusicFile == null) {
                    mLocalMusicFile = new File(mLocalMusic);
                }
                if (mLocalMusicFile.exists()) {
                    useLocal = true;
                }
            }

            if (useLocal) {
                mMediaPlayer.setDataSource(mLocalMusic);
            } else {
                if (mAssetFileDescriptor == null) {
                    mAssetFileDescriptor = getAssets().openFd("music/bgmusic.mp3");
                }
                mMediaPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor(), mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getLength());
            }

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepare();
            mMediaPlayer.setVolume(1, 1);
            mMediaPlayer.start();

            // Looping is done by rebuilding and restarting the player on completion, not by
            // setLooping, so each cycle checks the source choice again.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //播放完后循环播放
                    playBGM();
                }
            });

        } catch (IOException e) {
        }
    }

    private void stopBGM() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                // stop() can throw in some player states. The catch makes sure the field is still
                // cleared, and the next playBGM then creates a new player.
                mMediaPlayer.release();
            } catch (Exception e) {
            }
            mMediaPlayer = null;
        }
    }

    private String getLocalMusic() {
        AppConfig appConfig = App.getApp().getAppConfig();
        String result = "";
        if (!TextUtils.isEmpty(appConfig.music_url)) {
            // Maps the configured remote URL to a local file name. For example, ".../a/song.mp3"
            // becomes StoragePaths.ROOM_DIR + "song.mp3". An empty music_url yields "", which
            // playBGM treats as having no download.
            String[] temp = appConfig.music_url.split("/");
            String name = temp[temp.length - 1];
            result = StoragePaths.ROOM_DIR + name;
        }
        return result;
    }
}
