/*
 * Bottom-anchored dialog that shows a list of strings on a five-row wheel and hands the chosen one
 * to a listener when confirm is tapped. The list may arrive before or after the views exist.
 * setCities stores it and loads it at once if the wheel is already bound, and onAfterCreate loads
 * any stored list when the dialog is built. Both paths create the one text adapter lazily and
 * share selectedCity, which the wheel's selection callback keeps current. Either button closes the
 * dialog.
 */
package com.bratetix.onetwo.module.personal.shouhuoaddress;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

import java.util.ArrayList;

import lib.wheelview.one.adapter.TextWheelAdapter;
import lib.wheelview.one.widget.WheelView;

/**
 * <p/>
 * 选择城市对话框
 */

public class CityChooseDialog extends BaseDialog {
    private TextView tvCancel;
    private TextView tvConfirm;
    private WheelView wheelView;
    private CityWheelAdapter cityAdapter;
    private ArrayList<String> cities;
    private OnCitySelectedListener listener;

    /**
     * Value passed to the listener on confirm. It is seeded from the first entry in onAfterCreate
     * or from the wheel's current item in setCities, then follows wheel selections.
     */
    private String selectedCity;


    public CityChooseDialog(@NonNull Context context) {
        super(context);
    }

    public CityChooseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected CityChooseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_siglecity);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        wheelView.setWheelSize(5);
        // With no list stored yet, the wheel stays empty here and is filled later by setCities.
        if (cities != null) {
            if (cityAdapter == null) {
                cityAdapter = new CityWheelAdapter(getActivity());
                wheelView.setWheelAdapter(cityAdapter);
            }
            wheelView.setWheelData(cities);
            // Seeds the reported value with the first entry, so confirming without scrolling still
            // reports what the wheel shows at index 0.
            selectedCity = cities.get(0);
            wheelView.setSelection(0);
        }

        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        style.selectedTextColor = getContext().getResources().getColor(R.color.city_select_on);
        wheelView.setStyle(style);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        wheelView = (WheelView) findViewById(R.id.wv_city);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1.0f, 0.0f, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        // The selection listener is attached only in afterShow, so selectedCity tracks scrolling
        // only once the dialog has been shown.
        wheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String o) {
                selectedCity = o;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Confirm notifies the listener with selectedCity before closing. Cancel only closes, so
        // both buttons end in cancel().
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onCitySelected(selectedCity);
                }
                break;
            case R.id.tv_cancel:
                break;
        }
        cancel();
    }

    /**
     * The dialog is reused for different lists, so this can run after the views exist. In that
     * case the new data replaces the wheel's contents straight away.
     */
    public void setCities(ArrayList<String> cities) {
        this.cities = cities;

        if (wheelView != null) {
            if (cityAdapter == null) {
                cityAdapter = new CityWheelAdapter(getActivity());
                wheelView.setWheelAdapter(cityAdapter);
            }
            wheelView.setWheelData(this.cities);
            // Reads back the wheel's own selection after the data swap instead of assuming index
            // 0, so the confirmed value matches the highlighted row.
            selectedCity = (String) wheelView.getSelectionItem();
        }
    }

    public void setOnCitySelectedListener(OnCitySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows each string as its own label.
     */
    private class CityWheelAdapter extends TextWheelAdapter<String> {

        public CityWheelAdapter(Context context) {
            super(context);
        }

        @Override
        public String getItemText(String item) {
            return item;
        }
    }

    /**
     * Receives the confirmed string, which is null if no list was ever loaded into the wheel.
     */
    public interface OnCitySelectedListener {
        public void onCitySelected(String city);
    }
}
