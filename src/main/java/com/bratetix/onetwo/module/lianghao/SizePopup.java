/*
 * Full-width drop-down for picking the size filter, with an "all" option and four fixed sizes. A
 * click reports a value to OnSizeSelectListener and then closes the popup. The window's dismiss
 * callback is forwarded to onDismissed so the owner can reset its tab.
 */
package com.bratetix.onetwo.module.lianghao;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseView;

public class SizePopup extends BaseView implements PopupWindow.OnDismissListener {
    private OnSizeSelectListener listener;
    private TextView allText;
    private TextView text5;
    private TextView text6;
    private TextView text7;
    private TextView text8;

    public SizePopup(Context context) {
        super(context);
    }

    @Override
    public void beforeCreatePopup() {
        setWidthPercent(1.0f);
    }

    @Override
    protected void initLayout() {
        setLayoutId(R.layout.pop_lianghaosize);
    }

    @Override
    protected void onPopupCreated() {
        // Each label is the size digit followed by this string resource. This relies on
        // bindContentView having already set the fields.
        String wei = getContext().getResources().getString(R.string.LiangHao_txt_7);
        text5.setText("5"+wei);
        text6.setText("6"+wei);
        text7.setText("7"+wei);
        text8.setText("8"+wei);

    }

    @Override
    protected void bindContentView(View contentView) {
        allText = (TextView) contentView.findViewById(R.id.tv_all);
        text5 = (TextView) contentView.findViewById(R.id.tv_5);
        text6 = (TextView) contentView.findViewById(R.id.tv_6);
        text7 = (TextView) contentView.findViewById(R.id.tv_7);
        text8 = (TextView) contentView.findViewById(R.id.tv_8);
    }

    @Override
    protected void onAfterCreate() {
        allText.setOnClickListener(this);
        text5.setOnClickListener(this);
        text6.setOnClickListener(this);
        text7.setOnClickListener(this);
        text8.setOnClickListener(this);
        getPopupWindow().setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                if (listener != null) {
                    // "All" sends null, so the fragment clears its size and the digit parameter is
                    // left out of the request.
                    listener.onSelected(null);
                }
                break;
            case R.id.tv_5:
                if (listener != null) {
                    listener.onSelected("5");
                }
                break;
            case R.id.tv_6:
                if (listener != null) {
                    listener.onSelected("6");
                }
                break;
            case R.id.tv_7:
                if (listener != null) {
                    listener.onSelected("7");
                }
                break;
            case R.id.tv_8:
                if (listener != null) {
                    listener.onSelected("8");
                }
                break;
        }
        // Runs after every click and after onSelected, so onDismissed always follows the selection
        // callback.
        dismiss();
    }

    @Override
    protected void bindViews() {

    }


    public void setListener(OnSizeSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSizeSelectListener {
        void onSelected(String ss);

        void onDismissed();
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
