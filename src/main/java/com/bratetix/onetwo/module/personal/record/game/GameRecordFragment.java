/*
 * Shows the game betting record as a web page inside a Tencent X5 WebView instead of native views.
 * The view is bound in onFindView, configured and pointed at the page in afterOnCreate, and
 * destroyed in onDestroy. The page URL carries the logged-in user's token as a query parameter.
 */
package com.bratetix.onetwo.module.personal.record.game;

import android.os.Bundle;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class GameRecordFragment extends BaseFragment {

    private WebView webView;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_gamerecord);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initWebview();
        // initWebview must run first so that the settings and the client apply to this first load,
        // and it relies on onFindView having already assigned webView.
        webView.loadUrl(ApiEndpoints.API_BASE_URL + "iumobile/h5/game_bet.php?token=" + App.getApp().getUserInfo().token);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        webView = (WebView) findViewById(R.id.webview);
    }

    @Override
    public void onDestroy() {

        // Releases the WebView before the fragment's own teardown runs.
        webView.destroy();

        super.onDestroy();
    }

    // 适配
    private void initWebview() {
        WebSettings webSettings = webView.getSettings();
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true); //将图片调整到适合WebView的大小
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString("User-Agent:Android");
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Fixing text zoom at 100 keeps the page text from following the system font size setting.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true); // 支持js
/* 在webview里打开跳转的页面，不跳转到系统默认浏览器 */
        webView.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
                // Loading the URL here and returning true keeps every followed link inside this
                // view.
                webView.loadUrl(url);
                return true;
            }
        });
    }
}
