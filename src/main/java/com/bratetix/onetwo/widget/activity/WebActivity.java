/*
 * Shows a web page in an embedded WebView and connects it to native screens. The title and address
 * come from the launching intent, either as plain extras or as a JSON string under extraMap, with
 * the API base address used when no address is given. Every navigation goes through
 * shouldOverrideUrlLoading. There, checkUrlNative turns marker strings into native screens,
 * payment-app schemes are handed to the system (this screen closes on return), and other addresses
 * are reloaded with a Referer header. File inputs on the page open an image chooser through take,
 * and onActivityResult passes its result back to the waiting WebView callback.
 */
package com.bratetix.onetwo.widget.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.module.dynamic.publish.PublishPicActivity;
import com.bratetix.onetwo.module.dynamic.publish.RecordVideoPreActivity;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;
import com.bratetix.onetwo.module.room.StartShowActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.util.IntentUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    /**
     * Page title, taken from the intent or, when that is empty, from the first title the WebView
     * reports; it is also used as the share title and description.
     */
    private String title;
    /**
     * Address of the page currently shown; it starts from the intent and is replaced on each
     * in-page navigation, so it also serves as the next Referer.
     */
    private String url;
    /**
     * Share image and link; the share button is visible only when both are non-empty.
     */
    private String sharepic;
    private String shareurl;
    /**
     * Set once a payment app has been launched; the next onResume then closes this screen.
     */
    private boolean isH5Pay = false;

    /**
     * Reuses the caller's intent so its extras (title, url, extraMap, sharepic, shareurl) travel
     * along; a null intent starts the screen with no extras, which leads to the API base address.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WebActivity.class);
        } else {
            intent.setClass(context, WebActivity.class);
        }
        context.startActivity(intent);
    }

    private ImageView iv_share;
    private TextView tv_title;
    private ImageView iv_back;
    private com.tencent.smtt.sdk.WebView webView;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_commonweb);
    }

    /**
     * Headers sent with each manual reload; only Referer is put, and it is overwritten on every
     * navigation.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    @Override
    protected void onGetIntent(Intent it) {
        // A non-empty extraMap wins over the plain title and url extras. Its webtitle and weburl
        // keys are read with optString, so missing keys give empty strings: {"webtitle":"A"}
        // yields title A, an empty url and therefore the API base address.
        String msg = it.getStringExtra("extraMap");
        if (TextUtils.isEmpty(msg)) {
            title = it.getStringExtra("title");
            url = it.getStringExtra("url");
        } else {
            try {
                JSONObject obj = new JSONObject(msg);
                title = obj.optString("webtitle");
                url = obj.optString("weburl");
            } catch (JSONException e) {
                title = "";
                url = "";
            }
        }
        if (TextUtils.isEmpty(url)) {
            url = ApiEndpoints.API_BASE_URL;
        }
        sharepic = it.getStringExtra("sharepic");
        shareurl = it.getStringExtra("shareurl");
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Relies on onGetIntent having already read sharepic and shareurl.
        if (!TextUtils.isEmpty(sharepic) && !TextUtils.isEmpty(shareurl)) {
            iv_share.setVisibility(View.VISIBLE);
        } else {
            iv_share.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Without an intent title the header keeps its layout text until onReceivedTitle fills it.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        // Settings and clients are installed before the first load so that its navigations are
        // already intercepted.
        initWebview();
        webView.loadUrl(url);

    }

    @Override
    protected void onDestroy() {
        // Swaps in an empty document before the view is destroyed.
        webView.loadData("", "text/html", "UTF-8");
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_share = (ImageView) findViewById(R.id.iv_share);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        webView = (com.tencent.smtt.sdk.WebView) findViewById(R.id.webview);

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
        // Returning from a payment app started by shouldOverrideUrlLoading closes this screen; on
        // an ordinary resume the flag is still false.
        if (isH5Pay) {
            finish();
        }
    }

    /**
     * Sends the page title as both share title and description, together with the share image and
     * link from the intent.
     */
    private void share() {
        Intent it = new Intent();
        it.putExtra("mode", ShareActivity.MODE_WEB_SHARE);
        it.putExtra("sharetitle", title);
        it.putExtra("sharedes", title);
        it.putExtra("sharepic", sharepic);
        it.putExtra("shareurl", shareurl);
        ShareActivity.startFrom(this, it);
    }


    /**
     * Tests the address against marker substrings in the order written and returns true on the
     * first match, so the WebView does not load it. Matches open native screens or, for
     * loadComplete and jscallnative_refresh_balance, are only consumed. Null or empty addresses
     * and addresses without a marker return false.
     */
    private boolean checkUrlNative(String urlString) {
        if (!TextUtils.isEmpty(urlString)) {
            if (urlString.contains("jscallnative_type_0")) {
                PublishPicActivity.startFrom(this, null);
                return true;
            }
            if (urlString.contains("jscallnative_type_1")) {
                RecordVideoPreActivity.startFrom(WebActivity.this, null);
                return true;
            }
            if (urlString.contains("jscallnative_type_2")) {
                StartShowActivity.startFrom(WebActivity.this, null);
                return true;
            }
            if (urlString.contains("jscallnative_type_3_")) {
                // Everything after the marker is the item id; an address ending in
                // jscallnative_type_3_42 gives the id 42.
                String id = urlString.split("jscallnative_type_3_", -1)[1];
                Intent it = new Intent();
                it.putExtra("dynamicid", id);
                DynamicDetailActivity.startFrom(WebActivity.this, it);
                return true;
            }
            if (urlString.contains("loadComplete")) {
                return true;
            }
            if (urlString.contains("jscallnative_refresh_balance")) {
                return true;
            }
            if (urlString.contains("jscallnative_pay")) {
                MyBalanceActivity.startFrom(WebActivity.this, null);
                return true;
            }
            if (urlString.contains("jscallnative_openurl_")) {
                String getUrl = null;
                try {
                    // Everything after the marker is opened as a new address in another instance
                    // of this screen; an exception here is ignored and the address still counts as
                    // handled.
                    getUrl = urlString.split("jscallnative_openurl_")[1];
                    Intent it = new Intent();
                    it.putExtra("url", getUrl);
                    WebActivity.startFrom(WebActivity.this, it);
                } catch (Exception e) {
                }

                return true;
            }
        }
        return false;
    }


    private void initWebview() {
        // Enables JavaScript, DOM storage and the app cache, fixes text zoom at 100 percent and
        // sets a fixed user agent string, then installs the clients that route navigation and file
        // uploads.
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setUserAgentString("User-Agent:Android");
        ws.setAllowFileAccess(true);// 设置可以访问文件
        ws.setSupportZoom(true);
        ws.setLoadWithOverviewMode(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setAppCacheEnabled(true);
        ws.setDomStorageEnabled(true);// H5的缓存打开方法
        ws.setTextZoom(100);

        ws.setJavaScriptEnabled(true);

        webView.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String urlString) {
                if (checkUrlNative(urlString)) {
                    return true;
                }

                // A payment-app scheme is parsed into an intent that is limited to browsable
                // activities, with its component and selector cleared, and then started; any
                // exception is swallowed and the address is still consumed.
                if (urlString.startsWith("alipays://") || urlString.startsWith("weixin://")) {
                    try {
                        Intent it = IntentUtil.parseIntent(urlString);
                        it.addCategory(Intent.CATEGORY_BROWSABLE);
                        it.setComponent(null);
                        it.setSelector(null);
                        startActivity(it);
                        // Set only after startActivity returns, so a failed launch does not close
                        // this screen on resume.
                        isH5Pay = true;
                    } catch (Exception ex) {

                    }
                    return true;
                }
                // The Referer is the previous address because url is updated only after the reload
                // has been issued.
                extraHeaders.put("Referer", url);
                view.loadUrl(urlString, extraHeaders);
                url = urlString;
                return true;
            }


        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // A page titled weixin never replaces the header.
                if ("weixin".equals(title)) {
                    return;
                }
                //没有标题主动获取标题
                if (TextUtils.isEmpty(WebActivity.this.title)) {
                    // Stored in the field, so only the first reported title is kept and later
                    // pages leave the header unchanged.
                    WebActivity.this.title = title;
                    tv_title.setText(title);
                }
            }
            @Override
            public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // The single-Uri entry points store their callback in mUploadMessage, while
            // onShowFileChooser stores the array callback; each then opens the same chooser.
            @Override
            public void openFileChooser(
                    ValueCallback<Uri> uploadMsg,
                    String acceptType,
                    String capture) {
                mUploadMessage = uploadMsg;
                take();
            }

            @Override
            public boolean onShowFileChooser(
                    com.tencent.smtt.sdk.WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                take();
                // Returning true tells the WebView that the chooser is handled and that the
                // callback will be answered later.
                return true;
            }

            public void openFileChooserBasic(ValueCallback<Uri> valueCallback) {
                mUploadMessage = valueCallback;
                take();
            }

            public void openFileChooserWithType(ValueCallback<Uri> valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                take();
            }
        });
    }

    /**
     * Pending upload callbacks, each answered once in onActivityResult and then cleared; imageUri
     * is the file a camera app was asked to write into.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private Uri imageUri = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // Nothing is answered when no upload is waiting.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {
                if (result == null) {
                    mUploadMessage.onReceiveValue(resultCode == RESULT_OK ? imageUri : null);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != 2 || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        if (results != null) {
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        } else {
            results = resultCode == RESULT_OK ? new Uri[]{imageUri} : null;
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        }
    }

    /**
     * Makes a timestamped JPEG path in a MyApp folder under the public Pictures directory and
     * keeps its Uri in imageUri. It then offers one capture intent per camera activity found, each
     * told to write into that file, next to a picker for image content. Request code 2 ties the
     * result to onActivityResult.
     */
    private void take() {
        java.io.File imageStorageDir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        // The millisecond timestamp keeps file names distinct between successive chooser openings.
        String fileName = "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        java.io.File file = new java.io.File(imageStorageDir + java.io.File.separator + fileName);
        imageUri = Uri.fromFile(file);
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            // Each copy is pinned to one camera activity so the chooser lists it as a separate
            // entry.
            final Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(i);
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        startActivityForResult(chooserIntent, 2);
    }
}
