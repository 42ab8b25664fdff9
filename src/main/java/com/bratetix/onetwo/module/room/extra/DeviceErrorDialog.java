/*
 * Shows a two-button notice from the dialog_device_error layout and hands the user's choice back
 * through a DeviceErrorListener. The base dialog's hooks inflate the layout, bind both buttons and
 * lock the window against back-key and outside-touch cancelling. They then register this dialog as
 * the click listener for both buttons. Each button calls its matching callback, if a listener is
 * set, and then cancels the dialog, so each choice is reported once before the dialog closes.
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

public class DeviceErrorDialog extends BaseDialog {
    private TextView confirmView;
    private TextView cancelView;
    private DeviceErrorListener listener;

    public DeviceErrorDialog(@NonNull Context context) {
        super(context);
    }

    public DeviceErrorDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected DeviceErrorDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_device_error);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // With these two calls the dialog can close only through one of its buttons.
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
        // Both buttons share this dialog's onClick, which tells them apart by view id.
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
                // The callback runs before cancel(), so the listener sees the choice while the
                // dialog is still showing.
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
     * May be left unset; the buttons then only close the dialog.
     */
    public void setListener(DeviceErrorListener deviceErrorListener) {
        this.listener = deviceErrorListener;
    }


    public interface DeviceErrorListener {
        void onConfirm();

        void onCancel();
    }
}
