/*
 * Base for the broadcaster's live screen: it reads the show settings from the launching intent,
 * keeps the display on, and asks the server to start and end a show. startShow builds a startshow
 * request from those settings, retries it 3 seconds after a network failure, and on a parsed reply
 * hands a StartShowResult to the subclass and sets hasStartShow. That flag is the state the
 * methods share: once it is true, further startShow calls send nothing, and finish opens
 * FinishActivity with the point, fan and viewer figures. endShow sends an endshow request whose
 * reply is ignored, and only when App holds user info.
 */
package com.bratetix.onetwo.module.room.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bratetix.live.BaseConnectActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.room.anchor.StartShowResult;
import com.bratetix.onetwo.module.room.anchor.finish.FinishActivity;
import com.bratetix.onetwo.net.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import lib.okhttp.simple.HttpCallback;

public abstract class AnchorActivity extends BaseConnectActivity {
    /**
     * Show settings filled in onGetIntent and read by startShow when it builds the request.
     */
    protected String mGameId;
    protected String mTitle;
    protected String mTag;
    protected String mPwd;
    protected String mCity;
    protected boolean mEnableLocation;

    protected String anchor_point;
    protected String anchaor_fans_count;
    protected String anchaor_viewer_count;
    protected boolean mIsPayMode;
    protected boolean hasStartShow = false;

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mGameId = intent.getStringExtra("gameid");
        mTitle = intent.getStringExtra("title");
        mTag = intent.getStringExtra("tagid");
        mPwd = intent.getStringExtra("roompwd");
        mCity = intent.getStringExtra("cityname");
        mEnableLocation = intent.getBooleanExtra("enablelocation", true);
        mIsPayMode = intent.getBooleanExtra("ispaymode", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display from sleeping for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    protected final void startShow() {
        // Once a reply has been parsed, later calls, including the retry scheduled on failure, do
        // nothing.
        if (!hasStartShow) {
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            param.setAction("startshow");
            param.put("token", App.getApp().getUserInfo().token);
            // City goes out only when one was given and location is enabled; every other optional
            // field is sent only when non-empty.
            if (!TextUtils.isEmpty(mCity) && mEnableLocation) {
                param.put("city", mCity);
            }
            if (!TextUtils.isEmpty(mGameId)) {
                param.put("gameid", mGameId);
            }
            if (!TextUtils.isEmpty(mPwd)) {
                param.put("setpwd", mPwd);
            }
            if (!TextUtils.isEmpty(mTitle)) {
                param.put("title", mTitle);
            }
            if (!TextUtils.isEmpty(mTag)) {
                param.put("cateid", mTag);
            }
            if (mIsPayMode) {//是按时收费模式
                param.put("isPayMode", "jishishoufei");
            }
            // endShow uses the same endpoint; only the action and parameters differ.
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    // A failed request is sent again after a pause, until the screen closes.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                startShow();
                            }
                        }
                    }, 3000);
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        StartShowResult info = new StartShowResult();
                        // optInt gives 0 when showid is missing or not a number, so the result
                        // then carries the string "0".
                        info.showid = String.valueOf(object.optInt("showid"));
                        // optString returns an empty string rather than null for a missing key.
                        info.roompwd = object.optString("pwd");
                        info.msg = object.optString("msg");
                        onStartShowResult(info);
                        // Set only after the subclass has been handed the result; from then on
                        // startShow is a no-op and finish opens the summary screen.
                        hasStartShow = true;
                    } catch (JSONException e) {
                        //不做任何处理
                    }
                }
            });

        }
    }

    /**
     * Receives the show id, room password and message parsed from a successful startshow reply.
     */
    protected abstract void onStartShowResult(StartShowResult info);


    protected final void endShow() {
        // The request needs the token, so nothing is sent when App holds no user info.
        if (App.getApp().getUserInfo() != null) {
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            param.setAction("endshow");
            param.put("token", App.getApp().getUserInfo().token);
            // Neither callback changes any state here.
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                }
            });
        }
    }

    @Override
    public void finish() {
        // Only a show whose start was confirmed gets the summary screen; the three figures go out
        // as whatever strings the fields hold now, possibly null.
        if (hasStartShow) {
            Intent intent = new Intent();
            intent.putExtra("point", anchor_point);
            intent.putExtra("fanscount", anchaor_fans_count);
            intent.putExtra("viewercount", anchaor_viewer_count);
            FinishActivity.startFrom(this, intent);
        }
        // Runs in every case, after the summary screen has been started.
        super.finish();
    }
}
