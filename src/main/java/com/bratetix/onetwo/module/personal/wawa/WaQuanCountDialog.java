/*
 * Confirm-or-cancel dialog that reports its outcome through WaQuanCountDialogListener. afterViews
 * turns off back presses and outside touches, so only the two buttons close it; each button calls
 * the listener, if one is set, and then cancel(). The button listeners are attached in afterShow,
 * after bindViews has found the views.
 */
package com.bratetix.onetwo.module.personal.wawa;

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

public class WaQuanCountDialog extends BaseDialog {
    private TextView tipView;
    private TextView confirmView;
    private TextView cancelView;
    private WaQuanCountDialogListener listener;

    public WaQuanCountDialog(@NonNull Context context) {
        super(context);
    }

    public WaQuanCountDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WaQuanCountDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_waquan_count);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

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
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                // The listener is optional; with none set, either button just closes the dialog.
                if (listener != null) {
                    listener.onConfirm();
                }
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

    /**
     * Replaces any earlier listener; passing null turns the callbacks off.
     */
    public void setOnResultListener(WaQuanCountDialogListener listener) {
        this.listener = listener;
    }

    /**
     * onConfirm or onCancel is called once per button click, before the dialog closes.
     */
    public static interface WaQuanCountDialogListener {
        public void onConfirm();

        public void onCancel();
    }
}
