/*
 * Fetches two durations from the server when it opens, today's total seconds and the all-time
 * total, shows them, and opens HistoryLiveTimeActivity for a date-range query. afterOnCreate shows
 * progress and sends both GET requests at once. Each request, on api_code "200", writes its own
 * field of the shared liveTimeData and posts the whole object on EventBus. onTimeChage redraws
 * both labels from that object, so the value that has not arrived yet shows as 0秒 until its
 * response comes.
 */
package com.bratetix.onetwo.module.personal.livetime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.livetime.LiveTimeResponse;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

//直播时长
public class MyLiveTimeActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView todayTime, historyTime;
    private LinearLayout historyLv;

    private LiveTimeData liveTimeData = new LiveTimeData();

    /**
     * Retargets a passed Intent at this class; a null Intent is replaced by a new explicit one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyLiveTimeActivity.class);
        } else {
            intent.setClass(context, MyLiveTimeActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mylivetime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration lets onTimeChage receive the posts from queryLiveTimes; it is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // One progress indicator covers both requests, and each callback calls dismissProgress on
        // success or failure.
        showProgress();
        queryLiveTimes();

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        todayTime = findViewById(R.id.tv_today_time);
        historyTime = findViewById(R.id.tv_history_time);
        historyLv = findViewById(R.id.lv_history_time);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        historyLv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.lv_history_time:
                // Passing null makes startFrom build a new Intent.
                HistoryLiveTimeActivity.startFrom(MyLiveTimeActivity.this, null);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void queryLiveTimes() {
        // The two requests run independently with no set order; each one only sets its own field.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/total_time_today?", null, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable e) {
                        super.onFailure(e);
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Gson gson = new Gson();
                        LiveTimeResponse response = gson.fromJson(s, LiveTimeResponse.class);
                        String api_code = response.getApi_code();
                        if (api_code.equals("200")) {
                            // Only the first element of data is read, and an empty total_time
                            // counts as zero seconds.
                            String time = response.data.get(0).total_time;
                            if (TextUtils.isEmpty(time)) {
                                time = "0";
                            }
                            liveTimeData.todaySeconds = Long.valueOf(time);
                            // Posting the shared object lets the subscriber see the new today
                            // value along with whatever total is known so far.
                            EventBus.getDefault().post(liveTimeData);
                        }
                        dismissProgress();
                    }
                }
        );

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/live_time_all?", null, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable e) {
                        super.onFailure(e);
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Gson gson = new Gson();
                        LiveTimeResponse response = gson.fromJson(s, LiveTimeResponse.class);
                        String api_code = response.getApi_code();
                        if (api_code.equals("200")) {
                            String time = response.data.get(0).total_time;
                            if (TextUtils.isEmpty(time)) {
                                time = "0";
                            }
                            // Same handling as the today request, but it fills totalSeconds.
                            liveTimeData.totalSeconds = Long.valueOf(time);
                            EventBus.getDefault().post(liveTimeData);
                        }
                        dismissProgress();
                    }
                }
        );


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChage(LiveTimeData livetimeData) {
        todayTime.setText(formatSecond(livetimeData.todaySeconds));
        historyTime.setText(formatSecond(livetimeData.totalSeconds));
    }

    /**
     * Uses the same split as the history screen; for example, 7200 gives 2时0分0秒 and 59 gives 59秒.
     */
    private String formatSecond(long time) {

        long hours = time / 3600;//秒变成小时，整除
        long minutes = time / 60 - hours * 60;
        long seconds = time - minutes * 60 - hours * 3600;
        if (hours > 0) {
            return hours + "时" + minutes + "分" + seconds + "秒";
        }
        if (minutes > 0) {
            return minutes + "分" + seconds + "秒";
        }
        return seconds + "秒";
    }

}
