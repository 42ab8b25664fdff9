/*
 * Bottom sheet offering two payment choices, each row forwarding to one listener method. Any click
 * handled here closes the dialog with dismiss rather than cancel, so an OnCancelListener set on it
 * is not triggered by a choice.
 */
package com.bratetix.onetwo.widget.pay;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class PayTypeDialog extends BaseDialog {

    private RelativeLayout wxLayout;
    private RelativeLayout aliLayout;
    /**
     * Optional; without a listener, a tap just closes the sheet.
     */
    private PayTypeListener listener;

    public PayTypeDialog(@NonNull Context context) {
        super(context);
    }

    public PayTypeDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PayTypeDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_pay_type);
    }

    /**
     * Nothing needs filling in after creation, because both rows come fixed from the layout.
     */
    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        wxLayout = findViewById(R.id.wxRL);
        aliLayout = findViewById(R.id.aliRL);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // Click handlers are attached only in afterShow, routing both rows to onClick.
        wxLayout.setOnClickListener(this);
        aliLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Rows are told apart by view id; an id that matches neither case still reaches the
        // dismiss below.
        switch (view.getId()) {
            case R.id.wxRL:
                if (listener != null) {
                    listener.onWechatPay();
                }
                break;
            case R.id.aliRL:
                if (listener != null) {
                    listener.onAlipay();
                }
                break;
        }
        dismiss();
    }

    public void setListener(PayTypeListener listener) {
        this.listener = listener;
    }

    /**
     * One method per row; a single tap never calls both.
     */
    public interface PayTypeListener {
        void onWechatPay();

        void onAlipay();
    }


}
