/*
 * Shows a blocking notice from the dialog_forceclose layout with one button and reports that
 * button through a ForceCloseListener. The base dialog's hooks inflate the layout, bind the button
 * and turn off back-key and outside-touch cancelling. They then register the dialog as the
 * button's click listener. A tap calls onConfirm when a listener is set and then cancels the
 * dialog, which is the only way it closes.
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

public class ForceCloseDialog extends BaseDialog {
    private TextView cancelView;
    private ForceCloseListener listener;

    public ForceCloseDialog(@NonNull Context context) {
        super(context);
    }

    public ForceCloseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ForceCloseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_forceclose);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        cancelView = findViewById(R.id.tv_cancel);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // Without these calls, the back key or a touch outside could close the notice without
        // onConfirm ever being called.
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The single button has id tv_cancel but reports through onConfirm.
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onConfirm();
                }
                cancel();
                break;

        }
    }


    /**
     * Optional; when it is null, the button only cancels the dialog.
     */
    public void setListener(ForceCloseListener forceCloseListener) {
        this.listener = forceCloseListener;
    }

    public interface ForceCloseListener {
        void onConfirm();
    }
}
