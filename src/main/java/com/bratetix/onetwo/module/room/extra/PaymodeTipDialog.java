/*
 * Shows a confirm/cancel prompt whose message can be supplied before or after the views exist, and
 * reports the pressed button to a PaymodeListener. The tip is kept in a field so setTip works at
 * any time: once the views are bound it writes straight to tipView, and before that onAfterCreate
 * applies the stored value. Back key and outside touches are both disabled, so the two buttons are
 * the only way to close it, and each one calls the listener before closing the dialog.
 */
package com.bratetix.onetwo.module.room.extra;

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

public class PaymodeTipDialog extends BaseDialog {
    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;
    /**
     * Pending message; while it stays null the layout's own text is kept.
     */
    private String tip;
    private PaymodeListener listener;

    public PaymodeTipDialog(@NonNull Context context) {
        super(context);
    }

    public PaymodeTipDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PaymodeTipDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_paymode_intip);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Relies on bindViews having already filled tipView; a null tip leaves the layout text as
        // it is.
        if (tip != null) {
            tipView.setText(tip);
        }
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

        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // Both buttons use this dialog as their click listener, so every tap is routed to onClick
        // below.
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                // cancel() runs whether or not a listener is set, so the dialog closes even when
                // nobody is told.
                cancel();
                break;
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                cancel();
                break;
        }
    }

    public void setTip(String tip) {
        this.tip = tip;
        // A null tipView means the views are not bound yet, and onAfterCreate will apply the
        // stored tip later.
        if (tipView != null) {
            tipView.setText(this.tip);
        }
    }

    public void setListener(PaymodeListener listener) {
        this.listener = listener;
    }

    public interface PaymodeListener {
        public void onConfirm();

        public void onCancel();
    }
}
