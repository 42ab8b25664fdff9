/*
 * Shows a blocking two-button request from the dialog_lianmai_request layout and passes the stored
 * LianMaiRequestInfo back with the user's answer. setTip and setRequestInfo may be called before
 * or after the dialog is created. A tip set early is applied in onAfterCreate, while a later one
 * is applied straight away. Confirm calls onConfirm and cancel calls onCancel, each with the same
 * info object, and then the dialog cancels itself. The back key and outside touches are disabled,
 * so the buttons are the only way to close it.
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

import com.bratetix.live.entity.LianMaiRequestInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class LianMaiRequestDialog extends BaseDialog {
    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;
    /**
     * Kept so that a tip set before bindViews can be applied in onAfterCreate.
     */
    private String tip;
    private LianMaiRequestInfo requestInfo;
    private LianMaiRequestListener listener;

    public LianMaiRequestDialog(@NonNull Context context) {
        super(context);
    }

    public LianMaiRequestDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected LianMaiRequestDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_lianmai_request);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // A null tip leaves the layout's own text in place.
        if (tip != null) {
            tipView.setText(tip);
        }
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);
        tipView = findViewById(R.id.tv_tip);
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
                if (listener != null) {
                    // requestInfo is passed as it was set, so it is null if setRequestInfo was
                    // never called.
                    listener.onConfirm(requestInfo);
                }
                cancel();
                break;
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onCancel(requestInfo);
                }
                cancel();
                break;
        }
    }


    public void setTip(String tip) {
        this.tip = tip;
        // Before bindViews the view is null and only the field is updated.
        if (tipView != null) {
            tipView.setText(this.tip);
        }
    }

    /**
     * Only stored: the dialog never displays it and only hands it to the listener.
     */
    public void setRequestInfo(LianMaiRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public void setListener(LianMaiRequestListener listener) {
        this.listener = listener;
    }

    public interface LianMaiRequestListener {
        void onConfirm(LianMaiRequestInfo requestInfo);

        void onCancel(LianMaiRequestInfo requestInfo);
    }
}
