/*
 * Shows a modal dialog from the dialog_pointnotenough layout that the user can close only through
 * its cancel view. The overridden BaseDialog hooks set the layout, find the cancel view, size and
 * center the window, turn off back-key and outside-touch cancelling, and attach the click handler
 * once shown. A click on the cancel view notifies the optional CancelListener and then cancels the
 * dialog.
 */
package com.bratetix.onetwo.module.shop.wawa.jifen;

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

public class PointNotEnoughDialog extends BaseDialog {
    private CancelListener listener;
    private TextView cancelView;

    public PointNotEnoughDialog(@NonNull Context context) {
        super(context);
    }

    public PointNotEnoughDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PointNotEnoughDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_pointnotenough);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        cancelView = (TextView) findViewById(R.id.tv_cancel);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.85f, 0.0f, Gravity.CENTER);
        // With both switched off, neither an outside touch nor the back key closes the dialog, so
        // the cancel view is the user's only way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The click handler is attached only here, after the dialog is shown, so cancelView must
        // already have been found by bindViews.
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_cancel:
                // The listener is optional; it runs before cancel(), so the caller is notified
                // while the dialog is still on screen.
                if (listener != null) {
                    listener.onCancel();
                }
                cancel();
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null makes the cancel view only close the dialog.
     */
    public void setCancelListener(CancelListener listener) {
        this.listener = listener;
    }

    public interface CancelListener {
        void onCancel();
    }
}
