/*
 * Date picker dialog built on a wheel time picker, limited to the span from a hundred years ago up
 * to the start of today. A caller may preset a time with setSelectedTime before onAfterCreate,
 * which copies it into the picker. The right button reports the chosen millis and their yyyy-MM-dd
 * text to the listener, and any click then cancels the dialog.
 */
package com.bratetix.onetwo.widget.pay;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

import java.util.Calendar;

import lib.util.DateUtils;
import lib.wheelview.one.TimePickWheelView;
import lib.wheelview.one.widget.WheelView;

public class DateDialog extends BaseDialog implements View.OnClickListener {

    private TimePickWheelView timePicker;
    private TextView leftView;
    private TextView rightView;
    private DateSelectListener listener;
    /**
     * Zero means unset and selects the default of twenty years before today, so epoch 0 itself
     * cannot be preselected.
     */
    private long selectedTime;

    public DateDialog(@NonNull Context context) {
        super(context);
    }

    public DateDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected DateDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_date);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.75f, 0);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Handles clicks itself without calling super.onClick; every click, the left button
        // included, ends with cancel.
        switch (view.getId()) {
            case R.id.tv_left:
                break;
            case R.id.tv_right:
                if (listener != null) {
                    // The picker value is read twice, once for the text and once for the millis
                    // passed on.
                    String date = DateUtils.formatMillis(timePicker.getSelectedTimeLong(), "yyyy-MM-dd");
                    listener.onDateSelected(timePicker.getSelectedTimeLong(), date);
                }
                break;
        }
        cancel();
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

        // The range runs from one hundred years before the start of today to the start of today,
        // so future dates cannot be picked.
        timePicker.setStartTime(DateUtils.addToMillis(DateUtils.getTodayStartMillis(), Calendar.YEAR, -100));
        timePicker.setEndTime(DateUtils.getTodayStartMillis());

        // Only the first three of the six wheel fields are shown.
        timePicker.setVisibleFields(true, true, true, false, false, false);
        timePicker.setVisibleNum(5);


        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        style.selectedTextColor = getContext().getResources().getColor(R.color.date_select_on);

        timePicker.setWheelStyle(style);

        // Example: with nothing preset, the wheel opens twenty years before the start of today.
        if (selectedTime == 0) {
            timePicker.setSelectedTime(DateUtils.addToMillis(DateUtils.getTodayStartMillis(),
                    Calendar.YEAR, -20));
        } else {
            timePicker.setSelectedTime(selectedTime);
        }
        // Called last, after the range, fields, style and selection have all been set.
        timePicker.refresh();
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        timePicker = findViewById(R.id.tw_date);
        leftView = findViewById(R.id.tv_left);
        rightView = findViewById(R.id.tv_right);
    }

    /**
     * Takes effect only if called before onAfterCreate; later calls do not move the wheel.
     */
    public void setSelectedTime(long selectedTime) {
        this.selectedTime = selectedTime;
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public interface DateSelectListener {
        void onDateSelected(long millis, String dateString);
    }

}
