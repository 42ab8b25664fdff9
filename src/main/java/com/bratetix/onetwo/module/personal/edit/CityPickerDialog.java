/*
 * Shows a dialog anchored to the bottom of the screen with two linked wheels, one for provinces
 * and one for their cities, and reports the chosen pair to a listener when the user confirms. Data
 * can arrive through setData before or after the views are bound. Whichever of setData and
 * onAfterCreate finds both the data and the wheels present fills them and selects the first
 * province and its first city. selectedProvince and selectedCity start at those first entries and
 * then follow the wheel listeners. Both buttons close the dialog.
 */
package com.bratetix.onetwo.module.personal.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.db.city.CityTable;
import com.bratetix.onetwo.db.city.ProvinceTable;

import java.util.ArrayList;
import java.util.HashMap;

import lib.wheelview.one.adapter.TextWheelAdapter;
import lib.wheelview.one.widget.WheelItem;
import lib.wheelview.one.widget.WheelView;

public class CityPickerDialog extends BaseDialog {

    private TextView cancelButton;
    private TextView confirmButton;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    /**
     * cityMap is looked up with the ProvinceTable objects from provinces as keys, so each listed
     * province needs a matching key that holds a non-empty city list.
     */
    private ArrayList<ProvinceTable> provinces;
    private HashMap<ProvinceTable, ArrayList<CityTable>> cityMap;

    private OnCitySelectedListener citySelectedListener;
    /**
     * Holds the pair reported on confirm: set to the first entries when the wheels are filled,
     * then replaced by the wheel listeners added in afterShow.
     */
    private CityTable selectedCity;
    private ProvinceTable selectedProvince;

    public CityPickerDialog(@NonNull Context context) {
        super(context);
    }

    public CityPickerDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected CityPickerDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_city);
    }

    /**
     * Fills the wheels only if setData already stored provinces, and relies on bindViews having
     * assigned both wheels. Element 0 is read, so provinces must be non-empty and cityMap must map
     * the first province to a non-empty list, or get(0) or the lookup throws.
     */
    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        provinceWheel.setWheelSize(5);
        cityWheel.setWheelSize(5);
        if (provinces != null) {
            provinceWheel.setWheelAdapter(new ProvinceWheelAdapter(getActivity()));
            cityWheel.setWheelAdapter(new CityWheelAdapter(getActivity()));
            provinceWheel.setWheelData(provinces);
            selectedProvince = provinces.get(0);
            provinceWheel.setSelection(0);
            cityWheel.setWheelData(cityMap.get(selectedProvince));
            selectedCity = cityMap.get(selectedProvince).get(0);
            cityWheel.setSelection(0);
            // Linking comes after both wheels hold data and a selection; join receives the city
            // wheel and joinDatas the map of each province's cities.
            provinceWheel.join(cityWheel);
            provinceWheel.joinDatas(this.cityMap);
        }
        // One style object is shared by both wheels: a transparent background and the
        // city_select_on colour for the selected row.
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        style.selectedTextColor = getContext().getResources().getColor(R.color.city_select_on);
        provinceWheel.setStyle(style);
        cityWheel.setStyle(style);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        provinceWheel = (WheelView) findViewById(R.id.wv_province);
        cityWheel = (WheelView) findViewById(R.id.wv_city);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        // Gravity.BOTTOM anchors the dialog to the bottom of the window.
        applyLayout(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The listeners only track the latest pick; nothing is reported until confirm.
        provinceWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<ProvinceTable>() {
            @Override
            public void onItemSelected(int position, ProvinceTable province) {
                selectedProvince = province;
            }
        });

        cityWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<CityTable>() {
            @Override
            public void onItemSelected(int position, CityTable city) {
                selectedCity = city;
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only confirm reports the pair, and only when a listener is set; cancel and any other
        // view fall through to cancel() below, so every click closes the dialog.
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (citySelectedListener != null) {
                    citySelectedListener.onCitySelected(selectedProvince, selectedCity);
                }
                break;
            default:
                break;
        }
        cancel();
    }

    /**
     * When the views already exist, this path fills both wheels and starts them on the first
     * province and its first city, as onAfterCreate does.
     */
    public void setData(ArrayList<ProvinceTable> provinces, HashMap<ProvinceTable, ArrayList<CityTable>> cityMap) {
        // The data is kept even when the views do not exist yet, so onAfterCreate can fill the
        // wheels later; a null provinceWheel means bindViews has not run.
        this.provinces = provinces;
        this.cityMap = cityMap;
        if (provinceWheel != null && this.provinces != null) {
            provinceWheel.setWheelAdapter(new ProvinceWheelAdapter(getActivity()));
            cityWheel.setWheelAdapter(new CityWheelAdapter(getActivity()));
            provinceWheel.setWheelData(this.provinces);
            selectedProvince = this.provinces.get(0);
            provinceWheel.setSelection(0);
            cityWheel.setWheelData(this.cityMap.get(selectedProvince));
            selectedCity = this.cityMap.get(selectedProvince).get(0);
            cityWheel.setSelection(0);
            provinceWheel.join(this.cityWheel);
            provinceWheel.joinDatas(this.cityMap);
        }
    }

    public void setOnCitySelectedListener(OnCitySelectedListener citySelectedListener) {
        this.citySelectedListener = citySelectedListener;
    }

    /**
     * Builds each row itself: a WheelItem is created only when no recycled convertView is passed
     * in, then its text is set to the province name, which is why the context is kept.
     */
    private class ProvinceWheelAdapter extends TextWheelAdapter<ProvinceTable> {

        private Context context;

        public ProvinceWheelAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View bindView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = new WheelItem(context);

            ((WheelItem) convertView).setText(getItem(position).name);

            return convertView;
        }
    }

    /**
     * Supplies only the text of each row and leaves view creation to TextWheelAdapter.
     */
    private class CityWheelAdapter extends TextWheelAdapter<CityTable> {

        public CityWheelAdapter(Context context) {
            super(context);
        }

        @Override
        public String getItemText(CityTable city) {
            return city.name;
        }
    }

    /**
     * Called on confirm with the province and city current at that moment.
     */
    public interface OnCitySelectedListener {
        void onCitySelected(ProvinceTable provinceTable, CityTable cityTable);
    }
}
