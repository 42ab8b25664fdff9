/*
 * Shows six wheels for year, month, day, hour, minute and second, kept between a start and an end
 * time. values holds the chosen fields and lows each wheel's first value, so a wheel position maps
 * to a value. Picking on one wheel stores its value and refills only the wheels after it, whose
 * ranges depend on it; building silences the listener while rebuild sets selections. The setters
 * only store times, and refresh applies them.
 */
package lib.wheelview.one;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.wheelview.one.adapter.TextWheelAdapter;
import lib.wheelview.one.widget.WheelView;

/**
 * 时间选择: 年、月、日、时、分、秒六个滚轮, 选择范围在开始时间和结束时间之间
 */
public class TimePickWheelView extends LinearLayout {
    private static final String[] UNITS = {"年", "月", "日", "时", "分", "秒"};
    /**
     * Lower bound of each field when earlier fields leave it unconstrained; month and day start at
     * 1.
     */
    private static final int[] MIN = {0, 1, 1, 0, 0, 0};

    private final ArrayList<WheelView<String>> wheels = new ArrayList<>();
    /**
     * 各滚轮选中的值, 月份从1开始
     */
    private int[] values;
    /**
     * 各滚轮第一行的值
     */
    private final int[] lows = new int[6];
    private long startTime;
    private long endTime;
    /**
     * Set while rebuild runs, since setSelection there fires the listener and would start nested
     * rebuilds.
     */
    private boolean building;

    public TimePickWheelView(Context context) {
        super(context);
        init(context);
    }

    public TimePickWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        values = split(now.getTimeInMillis());
        // Default range: 100 years back from now, then 200 forward from there, which is 100 years
        // ahead.
        now.add(Calendar.YEAR, -100);
        startTime = now.getTimeInMillis();
        now.add(Calendar.YEAR, 200);
        endTime = now.getTimeInMillis();
        for (int i = 0; i < 6; i++) {
            final int field = i;
            WheelView<String> wheel = new WheelView<>(context);
            wheel.setWheelAdapter(new TextWheelAdapter<String>(context));
            wheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
                @Override
                public void onItemSelected(int position, String s) {
                    if (!building) {
                        // E.g. lows[1] of 3 and position 2 give month 5.
                        values[field] = lows[field] + position;
                        rebuild(field + 1);
                    }
                }
            });
            addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            wheels.add(wheel);
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSelectedTime(long time) {
        values = split(time);
    }

    public long getSelectedTimeLong() {
        // Month goes back to the calendar's 0-based form; the time zone is the default and
        // milliseconds are zero.
        return new GregorianCalendar(values[0], values[1] - 1, values[2], values[3], values[4], values[5]).getTimeInMillis();
    }

    /**
     * 依次设置年、月、日、时、分、秒滚轮是否显示
     */
    public void setVisibleFields(boolean year, boolean month, boolean day, boolean hour, boolean minute, boolean second) {
        boolean[] visible = {year, month, day, hour, minute, second};
        for (int i = 0; i < 6; i++) {
            wheels.get(i).setVisibility(visible[i] ? VISIBLE : GONE);
        }
    }

    public void setVisibleNum(int num) {
        for (WheelView<String> wheel : wheels) {
            wheel.setWheelSize(num);
        }
    }

    public void setWheelStyle(WheelView.WheelViewStyle style) {
        for (WheelView<String> wheel : wheels) {
            wheel.setStyle(style);
        }
    }

    /**
     * 把选中时间限制在开始和结束时间之间, 重新填充所有滚轮
     */
    public void refresh() {
        // E.g. a selected time after endTime becomes endTime before every wheel is refilled.
        values = split(Math.max(startTime, Math.min(endTime, getSelectedTimeLong())));
        rebuild(0);
    }

    /**
     * 重新填充from及其后的滚轮: 前面各项都等于开始(结束)时间时, 本项的下限(上限)取开始(结束)时间的值
     */
    private void rebuild(int from) {
        building = true;
        int[] start = split(startTime);
        int[] end = split(endTime);
        // atStart stays true while every earlier field equals startTime's, and then this field's
        // low is startTime's value, otherwise MIN. E.g. with start 2020-03-15, year 2020 gives
        // months from 3 and year 2021 from 1. atEnd works the same way for highs.
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int low = atStart ? start[i] : MIN[i];
            int high = atEnd ? end[i] : max(i);
            // Wheels before from keep their items but still feed atStart and atEnd.
            if (i >= from) {
                values[i] = Math.max(low, Math.min(high, values[i]));
                lows[i] = low;
                ArrayList<String> items = new ArrayList<>();
                for (int v = low; v <= high; v++) {
                    // Year is plain and other fields get two digits, e.g. 5 becomes "05" plus its
                    // unit.
                    items.add((i == 0 ? String.valueOf(v) : String.format("%02d", v)) + UNITS[i]);
                }
                wheels.get(i).setWheelData(items);
                wheels.get(i).setSelection(values[i] - low);
            }
            atStart = atStart && values[i] == start[i];
            atEnd = atEnd && values[i] == end[i];
        }
        building = false;
    }

    private int max(int field) {
        switch (field) {
            case 1:
                return 12;
            case 2:
                // Days of the chosen month, e.g. 29 for February 2024; the month was already
                // clamped earlier in the same pass.
                return new GregorianCalendar(values[0], values[1] - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    private static int[] split(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }
}
