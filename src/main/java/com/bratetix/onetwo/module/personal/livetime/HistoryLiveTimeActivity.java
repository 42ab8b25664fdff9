/*
 * Lets the user pick a start and end date, checks the range, asks the server for a total time in
 * that range, and shows the result as hours, minutes and seconds. Both dates start as today. The
 * date dialog writes the chosen date into startTimeStr or endTimeStr, and into the matching label,
 * according to mWitch. The query button runs checkInput, and only when it passes does queryInfo
 * send begin and end. A response with api_code "200" is stored in the shared liveTimeHistoryData
 * and posted on EventBus, and this activity receives it in onTimeChage to update the time label.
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
import com.bratetix.onetwo.pojo.livetime.LiveTimeHistoryResponse;
import com.bratetix.onetwo.widget.pay.DateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//直播时长
public class HistoryLiveTimeActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView time;
    private TextView tv_query;
    private LiveTimeHistoryData liveTimeHistoryData= new LiveTimeHistoryData();
    private TextView endTime;
    private TextView startTime;
    private LinearLayout end_time_ll;
    private LinearLayout start_time_ll;
    private DateDialog mDateDialog;
    private int mWitch;
    private String startTimeStr;
    private String endTimeStr;

    /**
     * Retargets a passed Intent at this class, keeping its extras and flags; a null Intent is
     * replaced by a new explicit one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, HistoryLiveTimeActivity.class);
        } else {
            intent.setClass(context, HistoryLiveTimeActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_historylivetime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering with EventBus lets onTimeChage receive what queryInfo posts; onDestroy
        // unregisters so the bus stops delivering to the finished activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        time = findViewById(R.id.tv_time);
        tv_query = findViewById(R.id.tv_query);
        startTime = findViewById(R.id.start_time);
        endTime = findViewById(R.id.end_time);
        end_time_ll = findViewById(R.id.end_time_ll);
        start_time_ll = findViewById(R.id.start_time_ll);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Both ends default to today in the same yyyy-MM-dd pattern that checkInput parses, so an
        // immediate query covers a single day with a span of 0 days.
        String date = DateUtils.formatNow("yyyy-MM-dd");
        endTime.setText(date);
        startTime.setText(date);

        // The strings sent to the server are kept apart from the TextViews, so both must be
        // updated together, as the dialog listener does.
        startTimeStr = date;
        endTimeStr = date;
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        start_time_ll.setOnClickListener(this);
        end_time_ll.setOnClickListener(this);
        tv_query.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.start_time_ll:
                // 0 selects the start date and 1 the end date; showDateDialog stores the value in
                // mWitch.
                showDateDialog(0);
                break;
            case R.id.end_time_ll:
                showDateDialog(1);
                break;
            case R.id.tv_query:
                if (checkInput()) {
                    queryInfo();
                }
                break;

        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * One DateDialog is reused, but its listener is replaced on every open and reads mWitch only
     * when a date is chosen, so the date goes to the field that was clicked last.
     */
    private void showDateDialog(int wich) {
        mWitch = wich;
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
        }
        mDateDialog.setListener(new DateDialog.DateSelectListener() {
            @Override
            public void onDateSelected(long date, String date_str) {
                if (mWitch == 0) {
                    startTimeStr = date_str;
                    startTime.setText(startTimeStr);
                } else if (mWitch == 1) {
                    endTimeStr = date_str;
                    endTime.setText(endTimeStr);
                }
            }
        });
        mDateDialog.show();
    }
    private void queryInfo() {
        // page, num and start are fixed; only begin and end follow the chosen dates. Both
        // callbacks call dismissProgress.
        showProgress();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", "0");
        param.put("num", "15");
        param.put("start", "0");
        param.put("begin",startTimeStr);
        param.put("end", endTimeStr);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/live_anytime?", param, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String s) {
                        dismissProgress();

                        Gson gson = new Gson();
                        LiveTimeHistoryResponse response = gson.fromJson(s, LiveTimeHistoryResponse.class);
                        String api_code = response.getApi_code();
                        // With any code other than "200", nothing is posted and the label keeps
                        // its previous text.
                        if (api_code.equals("200")) {
                          String time = response.data.total_time;
                          // An empty total_time is read as zero seconds before it is parsed into a
                          // long.
                          if (TextUtils.isEmpty(time)) {
                                time="0";
                            }
                            liveTimeHistoryData.time = Long.valueOf(time);
                          // The same liveTimeHistoryData instance is reused for every query.
                          // ThreadMode.MAIN on the subscriber runs the label update on the UI
                          // thread, whatever thread posts.
                          EventBus.getDefault().post(liveTimeHistoryData);
                        }
                    }
                }
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChage(LiveTimeHistoryData livetimeData) {
        // Puts the label string in front of the formatted duration; for example, 3725 seconds is
        // shown as 1时2分5秒.
        time.setText(getResources().getString(R.string.LiveTime_txt_3)+ formatSecond(livetimeData.time));
    }


    /**
     * Returns true only when both dates are set, both parse as yyyy-MM-dd, start is not after end,
     * neither is after now, and the span is at most 30 days. Each failed check shows its own toast
     * and returns false.
     */
    public boolean checkInput() {
        boolean isCheck = false;
        if (TextUtils.isEmpty(startTime.getText().toString())) {
            showToastShort(getResources().getString(R.string.LiveTime_tip_1));

        }else if (TextUtils.isEmpty(endTime.getText().toString())){
            showToastShort(getResources().getString(R.string.LiveTime_tip_2));
        } else {
                SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
                try {
                    dateStart=  dateFormat.parse(startTime.getText().toString());
                    dateEnd= dateFormat.parse(endTime.getText().toString());

                    if ( dateStart.getTime()>dateEnd.getTime()){
                        showToastShort(getResources().getString(R.string.LiveTime_tip_3));
                    }else if(dateStart.getTime()>new Date().getTime()){
                        showToastShort(getResources().getString(R.string.LiveTime_tip_4));
                    }else if(dateEnd.getTime()>new Date().getTime()){
                        showToastShort(getResources().getString(R.string.LiveTime_tip_5));
                    }else {
                        // Counts whole days by integer division. A start on the 1st and an end on
                        // the 31st of a month give 30 and pass; one more day gives 31 and is
                        // rejected.
                        long day=(dateEnd.getTime()-dateStart.getTime())/(24*60*60*1000);
                        if (day>30){
                            showToastShort(getResources().getString(R.string.LiveTime_tip_6));
                        }else  {
                            isCheck=true;
                        }
                    }

                } catch (ParseException e) {
                    // Reached when either label's text does not match yyyy-MM-dd.
                    showToastShort(getResources().getString(R.string.LiveTime_tip_7));
                }

        }
        return isCheck;
    }
    /**
     * Holds the dates that checkInput parsed last; only checkInput reads them.
     */
    private Date dateStart;
    private Date dateEnd;
    /**
     * Splits seconds into whole hours and the minutes and seconds left over; for example, 3725
     * becomes 1, 2 and 5. Leading zero units are dropped, so 65 gives 1分5秒 and 5 gives 5秒, while
     * 3605 keeps 0分.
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
