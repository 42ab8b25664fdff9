/*
 * Full-width drop-down for picking a price filter. Each of its five options reports a code string
 * to OnPriceSelectListener, and then the popup dismisses itself. The popup window's dismiss
 * callback is forwarded to onDismissed, so the owner can reset its tab. setListener must be called
 * to receive either callback; without a listener, clicks only close the popup.
 */
package com.bratetix.onetwo.module.lianghao;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseView;

public class PricePopup extends BaseView implements PopupWindow.OnDismissListener {
    private OnPriceSelectListener listener;
    private TextView allText;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;

    public PricePopup(Context context) {
        super(context);
    }

    @Override
    public void beforeCreatePopup() {
        setWidthPercent(1.0f);
    }

    @Override
    protected void initLayout() {
        setLayoutId(R.layout.pop_lianghaoprice);
    }

    @Override
    protected void bindContentView(View contentView) {
        allText = (TextView) contentView.findViewById(R.id.tv_all);
        text1 = (TextView) contentView.findViewById(R.id.tv_1);
        text2 = (TextView) contentView.findViewById(R.id.tv_2);
        text3= (TextView) contentView.findViewById(R.id.tv_3);
        text4 = (TextView) contentView.findViewById(R.id.tv_4);
    }

    @Override
    protected void onPopupCreated() {
        // Labels are built at runtime by appending the configured balance name to each range. This
        // relies on bindContentView having already set the fields.
        text1.setText("1-999"+ App.getApp().getAppConfig().balance_name);
        text2.setText("1000-9999"+ App.getApp().getAppConfig().balance_name);
        text3.setText("10000-49999"+App.getApp().getAppConfig().balance_name);
        text4.setText("50000"+App.getApp().getAppConfig().balance_name+getContext().getResources().getString(R.string.LiangHao_txt_6));
    }

    @Override
    protected void onAfterCreate() {
        allText.setOnClickListener(this);
        text1.setOnClickListener(this);
        text2.setOnClickListener(this);
        text3.setOnClickListener(this);
        text4.setOnClickListener(this);
        getPopupWindow().setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                if (listener != null) {
                    // "All" sends "0" rather than null. The fragment therefore stores a non-empty
                    // price and still sends price=0 instead of omitting the parameter.
                    listener.onSelected("0");
                }
                break;
            case R.id.tv_1:
                if (listener != null) {
                    listener.onSelected("1");
                }
                break;
            case R.id.tv_2:
                if (listener != null) {
                    listener.onSelected("2");
                }
                break;
            case R.id.tv_3:
                if (listener != null) {
                    listener.onSelected("3");
                }
                break;
            case R.id.tv_4:
                if (listener != null) {
                    listener.onSelected("4");
                }
                break;
        }
        // Runs after every click, including unmatched ids, and after onSelected. The owner has
        // already started its query by the time onDismissed fires.
        dismiss();
    }

    @Override
    protected void bindViews() {

    }


    public void setListener(OnPriceSelectListener listener) {
        this.listener = listener;
    }

    public interface OnPriceSelectListener {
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
