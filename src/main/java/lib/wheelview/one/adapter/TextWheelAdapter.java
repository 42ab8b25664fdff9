/*
 * Holds a row list and builds one WheelItem per row, reusing a recycled one when given;
 * getItemText can be overridden to change the shown text.
 */
package lib.wheelview.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import lib.wheelview.one.widget.WheelItem;

/**
 * 滚轮适配器: 默认每行是一个WheelItem, 显示getItemText给出的文字
 */
public class TextWheelAdapter<T> {
    private Context context;
    private List<T> data = new ArrayList<>();

    public TextWheelAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<T> data) {
        // Keeps the caller's list itself; WheelView passes its own data list here.
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /**
     * 返回第position行的View, convertView为可复用的旧View
     */
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view passed in must be a WheelItem, since it is cast below.
            convertView = new WheelItem(context);
        }
        ((WheelItem) convertView).setText(getItemText(getItem(position)));
        return convertView;
    }

    public String getItemText(T item) {
        return String.valueOf(item);
    }
}
