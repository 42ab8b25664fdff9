/*
 * Shows a modal confirm/cancel tip whose text is filled in from app configuration. After the views
 * are bound, onAfterCreate rewrites the tip text with the configured express amount. afterShow
 * then attaches this dialog as both buttons' click handler. Each click notifies the optional
 * PayTipListener and then cancels the dialog. Outside touches and the back key cannot close it.
 */
package com.bratetix.onetwo.module.shop.wawa.detail;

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
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseDialog;

public class PayTipDialog extends BaseDialog {


    private TextView cancelView;
    private TextView confirmView;
    /**
     * Needed by onAfterCreate, so it must be bound before that hook runs.
     */
    private TextView tipView;
    private PayTipListener listener;

    public PayTipDialog(@NonNull Context context) {
        super(context);
    }

    public PayTipDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PayTipDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wawa_paytip);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Reads the text inflated from the layout, so this depends on bindViews having already set
        // tipView; a null view here throws.
        String tipPro = tipView.getText().toString();
        // Concatenating with "" turns the config value into text whatever its numeric type, e.g.
        // 10 becomes "10".
        String express_money = App.getApp().getAppConfig().zww_express_money + "";
        // String.replace swaps every literal lowercase "n" in the text, not just the first. For
        // example, "Fee: n" with an amount of 10 becomes "Fee: 10".
        tipView.setText(tipPro.replace("n", express_money));
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        tipView = (TextView) findViewById(R.id.tv_tip);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        this.applyLayout(0.85f, 0.0f, Gravity.CENTER);
        // Combined with setCancelable(false), the dialog can only be left through its two buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // In both branches the listener runs before cancel(), and a missing listener just means
        // the dialog closes.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                this.cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                this.cancel();
                break;
        }
    }

    /**
     * Read fresh on each click, so it may be set before or after the dialog is shown.
     */
    public void setListener(PayTipListener listener) {
        this.listener = listener;
    }

    public interface PayTipListener {
        void onConfirm();

        void onCancel();
    }
}
