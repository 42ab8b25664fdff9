/*
 * Shows a sign-in panel and a month calendar of signed days, switching between them with one
 * button. On create it fills the date header, builds the month grid in initList, then fetches the
 * list of sign-in timestamps from the server. Tapping the status text sends a sign-in request
 * whose response is parsed the same way. Each successful response replaces mSigns, recomputes
 * isTodaySigned and posts a SignData event. The main-thread subscriber onSignChange then refreshes
 * the status text and tip and redraws the calendar, whose adapter reads mSigns directly when
 * binding each day cell.
 */
package com.bratetix.onetwo.module.personal.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.sign.SignInListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MySignActivity extends BaseActivity {
    private static final int MODE_SIGN = 0;
    private static final int MODE_CALENDAR = 1;
    /**
     * Starts as calendar mode; the switchMode call in afterOnCreate flips it, so the sign panel is
     * what shows first.
     */
    private int currentMode = MODE_CALENDAR;
    private MyRecyclerView rv_calendar;
    /**
     * Indexed by the unpadded month number minus one, so month "3" selects "Mar" for the
     * year-month header.
     */
    private String[] monthList = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private String mYear;
    private String mMonth;
    private ImageView iv_back;
    private TextView tv_status;
    private ImageView iv_switch;
    private RelativeLayout signRL;
    private LinearLayout calendarLL;

    /**
     * Timestamps are in seconds and are multiplied by 1000 before formatting; the list is replaced
     * as a whole on each successful response.
     */
    private ArrayList<Long> mSigns; //所有签到日期
    /**
     * One entry per grid cell: a null for each blank cell before the first day, then the millis
     * parsed from each day of the current month, in order.
     */
    private ArrayList<Long> mDates;
    private CalendarAdapter mAdapter;
    private boolean isTodaySigned = false;
    private TextView tv_date;
    private TextView tv_week;
    private TextView tv_ym;
    private SignInListResponse mSign;
    /**
     * One instance is reused for every post; it carries no data and only triggers onSignChange.
     */
    private SignData signData = new SignData();
    private TextView tv_tip;

    /**
     * Reuses the caller's intent when given, retargeting it at this activity so its extras are
     * kept; a null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MySignActivity.class);
        } else {
            intent.setClass(context, MySignActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mysign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so SignData posts from
        // the network callbacks reach onSignChange for the activity's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        switchMode();

        String week = getDayInWeek(DateUtils.getWeekday(DateUtils.now()));
        tv_week.setText(week);

        mYear = DateUtils.formatMillis(DateUtils.now(), "yyyy");
        // "M" gives the month without a leading zero, e.g. "3"; this same string builds the date
        // strings in initList, getTotalDay and getFirstDayWeek.
        mMonth = DateUtils.formatMillis(DateUtils.now(), "M");

        int month = Integer.parseInt(mMonth);

        tv_ym.setText(monthList[month - 1] + "." + mYear);

        tv_date.setText(DateUtils.formatMillis(DateUtils.now(), "dd"));
        // initList must run before querySignList because it creates mSigns, which the response
        // handler clears and refills.
        initList();

        querySignList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_ym = (TextView) findViewById(R.id.tv_ym);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        iv_switch = (ImageView) findViewById(R.id.iv_switch);
        signRL = (RelativeLayout) findViewById(R.id.signRL);
        calendarLL = (LinearLayout) findViewById(R.id.calendarLL);
        rv_calendar = (MyRecyclerView) findViewById(R.id.rv_calendar);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_status.setOnClickListener(this);
        iv_switch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_status:
                // A tap after today is already signed does nothing; isTodaySigned becomes true
                // only through checkTodaySigned after a successful response.
                if (!isTodaySigned) {
                    signIn();
                }
                break;
            case R.id.iv_switch:
                switchMode();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Toggles which panel is visible; INVISIBLE rather than GONE keeps the hidden panel's space in
     * the layout.
     */
    private void switchMode() {
        if (currentMode == MODE_SIGN) {
            currentMode = MODE_CALENDAR;
            signRL.setVisibility(View.INVISIBLE);
            calendarLL.setVisibility(View.VISIBLE);
            iv_switch.setImageResource(R.drawable.sign_img);
        } else {
            currentMode = MODE_SIGN;
            signRL.setVisibility(View.VISIBLE);
            calendarLL.setVisibility(View.INVISIBLE);
            iv_switch.setImageResource(R.drawable.sign_calendar);
        }
    }


    /**
     * Maps the weekday number from DateUtils to a string resource; 1 and any value outside 1 to 7
     * both return Sign_txt_8.
     */
    public String getDayInWeek(int day) {
        String dayName;
        switch (day) {
            case 1:
                dayName = getResources().getString(R.string.Sign_txt_8);
                break;
            case 2:
                dayName = getResources().getString(R.string.Sign_txt_2);
                break;
            case 3:
                dayName = getResources().getString(R.string.Sign_txt_3);
                break;
            case 4:
                dayName = getResources().getString(R.string.Sign_txt_4);
                break;
            case 5:
                dayName = getResources().getString(R.string.Sign_txt_5);
                break;
            case 6:
                dayName = getResources().getString(R.string.Sign_txt_6);
                break;
            case 7:
                dayName = getResources().getString(R.string.Sign_txt_7);
                break;
            default:
                dayName = getResources().getString(R.string.Sign_txt_8);
                break;
        }
        return dayName;
    }

    /**
     * Builds the 7-column grid for the current month. Example: if getFirstDayWeek returns 4 and
     * the month has 30 days, mDates holds 3 nulls then 30 day values, 33 cells in all; a return of
     * 1 adds no padding.
     */
    private void initList() {
        mSigns = new ArrayList<>();
        mDates = new ArrayList<>();
        int first = getFirstDayWeek();
        int total = getTotalDay();
        for (int i = first - 1; i > 0; i--) {
            mDates.add(null);
        }
        for (int i = 1; i <= total; i++) {
            mDates.add(DateUtils.parseToMillis(mYear + "-" + mMonth + "-" + i, "yyyy-MM-d"));
        }

        mAdapter = new CalendarAdapter(this, mDates);
        rv_calendar.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 7));

        rv_calendar.setAdapter(mAdapter);
    }

    /**
     * The result is the day number of the month's last day, e.g. 28 or 29 for February depending
     * on the year, since it comes from date arithmetic rather than a table.
     */
    private int getTotalDay() {
        String dateString = mYear + "-" + mMonth + "-01";
        // first day of the next month minus one day is the last day of this month
        long nextMonthDate = DateUtils.parseAndAdd(dateString, Calendar.MONTH, 1, "yyyy-MM-dd");

        long lastDate = DateUtils.addToMillis(nextMonthDate, Calendar.DATE, -1);

        return Integer.parseInt(DateUtils.formatMillis(lastDate, "d"));
    }

    /**
     * initList uses the returned weekday number as a 1-based column, so the padding count is this
     * value minus one.
     */
    private int getFirstDayWeek() {
        String dateString = mYear + "-" + mMonth + "-01";
        return DateUtils.getWeekdayOf(dateString, "yyyy-MM-dd");
    }

    private void querySignList() {
        showProgress();
        // Sends no parameters; signIn parses its response the same way.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/see-signin?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable arg0) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    mSign = gson.fromJson(result, SignInListResponse.class);
                    // Only code "200" updates state; any other code shows the server's message, or
                    // the Sign_tip_1 string as fallback, and leaves mSigns unchanged.
                    if (mSign.getApi_code().equals("200")) {// 请求成功
                        ArrayList<Long> usersign_time = mSign.usersign_time;
                        // Replaced rather than merged, so the calendar shows exactly the latest
                        // server list; a missing or empty list leaves it empty.
                        mSigns.clear();
                        if (usersign_time != null && usersign_time.size() != 0) {
                            mSigns.addAll(usersign_time);
                        }
                        checkTodaySigned();
                        // Delivered to onSignChange on the main thread, which updates the status
                        // text and redraws the calendar from the new mSigns.
                        EventBus.getDefault().post(signData);
                    } else {
                        showToastShort(mSign.getApi_msg(getResources().getString(R.string.Sign_tip_1)));
                    }
                } catch (Exception e) {
                    // Any exception while parsing or handling the response ends here;
                    // dismissProgress below still runs in every success path.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Compares each timestamp, converted from seconds to milliseconds, with today as yyyy-MM-dd
     * strings. It returns early on an empty list and can only set the flag to true, never back to
     * false.
     */
    private void checkTodaySigned() {
        String day = DateUtils.formatMillis(DateUtils.now(), "yyyy-MM-dd");
        if (mSigns == null || mSigns.size() == 0) {
            return;
        }

        for (Long sign : mSigns) {
            String signDay = DateUtils.formatMillis(sign * 1000l, "yyyy-MM-dd");
            if (signDay.equals(day)) {
                isTodaySigned = true;
                break;
            }
        }

    }

    /**
     * Calls the sign-in endpoint and parses the reply as the same SignInListResponse, applying it
     * exactly like querySignList. The status and calendar therefore change only from the server's
     * answer, not locally.
     */
    private void signIn() {
        showProgress();
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/signin?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable arg0) {
                super.onFailure(arg0);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    mSign = gson.fromJson(result, SignInListResponse.class);
                    if (mSign.getApi_code().equals("200")) {// 请求成功
                        ArrayList<Long> usersign_time = mSign.usersign_time;
                        mSigns.clear();
                        if (usersign_time != null && usersign_time.size() != 0) {
                            mSigns.addAll(usersign_time);
                        }
                        checkTodaySigned();
                        EventBus.getDefault().post(signData);
                    } else {
                        showToastShort(mSign.getApi_msg(getResources().getString(R.string.Sign_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Each day cell looks up mSigns at bind time, so notifyDataSetChanged is enough to show a new
     * sign-in list.
     */
    private class CalendarAdapter extends BaseAdapter {
        public CalendarAdapter(Context context, ArrayList<Long> data) {
            super(context, data);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_calendar, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertview, int viewType) {
            return newViewHolder(parent, convertview, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
            // The cast holds because createViewHolder always returns a CalendarViewHolder through
            // newViewHolder.
            bindItem((CalendarViewHolder) baseHolder, position);
        }

        protected CalendarViewHolder newViewHolder(ViewGroup parent, View convertview, int viewType) {
            return new CalendarViewHolder(convertview);
        }

        protected void bindItem(CalendarViewHolder holder, int position) {
            // Sizes come from the screen width minus 30dp. Example: 1080 px at density 3 gives w =
            // 1080 - 90 = 990, so a cell is 141 wide and 110 high and the date view is 90 square.
            int w = DisplayUtils.getDisplayMetrics(getContext()).widthPixels - DisplayUtils.dpToPx(30.0F, getContext());

            holder.itemView.getLayoutParams().width = w / 7;
            holder.itemView.getLayoutParams().height = w / 9;
            holder.tvDate.getLayoutParams().width = w / 11;
            holder.tvDate.getLayoutParams().height = w / 11;

            Long date = (Long) getItem(position);
            if (date != null) {
                holder.tvDate.setText(DateUtils.formatMillis(date, "d"));
                boolean select = false;
                // A cell is selected when any sign-in timestamp falls on the same calendar day;
                // the scan over mSigns repeats for every bound cell.
                for (Long sign : mSigns) {
                    String signDay = DateUtils.formatMillis(sign * 1000l, "yyyy-MM-dd");
                    String cData = DateUtils.formatMillis(date, "yyyy-MM-dd");
                    if (signDay.equals(cData)) {
                        select = true;
                        break;
                    }
                }
                if (select) {
                    holder.tvDate.setSelected(true);
                } else {
                    holder.tvDate.setSelected(false);
                }


            } else {
                // Padding cells are cleared explicitly because a recycled holder may still show a
                // previous day's text and selection.
                holder.tvDate.setText("");
                holder.tvDate.setSelected(false);
            }

        }

    }

    private class CalendarViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate;

        public CalendarViewHolder(View inflate) {
            super(inflate);

            tvDate = (TextView) inflate.findViewById(R.id.tv_date);
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event. The text fields change only once a
     * response has been parsed into mSign, but the adapter refreshes even when mSign is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignChange(SignData signData) {
        if (mSign != null) {
            tv_tip.setText(mSign.message);
            tv_date.setText(DateUtils.formatMillis(DateUtils.now(), "dd"));

            if (isTodaySigned) {
                tv_status.setText(getResources().getString(R.string.Sign_txt_9));
            } else {
                tv_status.setText(getResources().getString(R.string.Sign_txt_1));
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }
}
