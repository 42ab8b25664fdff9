/*
 * Shows a modal, non-cancellable dialog with a single wired cancel view. The layout is set, the
 * view is bound, and the window is sized and locked against outside touches and the back key. The
 * click handler is attached only after show. A click notifies the optional CancelListener and then
 * cancels the dialog.
 */
package com.bratetix.onetwo.module.shop.wawa.fnz;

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

public class NotEnoughDialog extends BaseDialog {

    private TextView cancelView;
    /**
     * Optional; while null, the click still cancels the dialog.
     */
    private CancelListener listener;

    public NotEnoughDialog(@NonNull Context context) {
        super(context);
    }

    public NotEnoughDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected NotEnoughDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_fnznotenough);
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
        this.applyLayout(0.85f, 0.0f, Gravity.CENTER);
        // With setCancelable(false) below, only the cancel view closes the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The listener is attached after show, so taps before afterShow do nothing.
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                // The notification comes first; cancel() then dismisses the dialog and triggers
                // any OnCancelListener passed to the constructor.
                if(listener!=null){
                    listener.onCancelClick();
                }
                this.cancel();
                break;
        }
    }

    /**
     * Replaceable at any time; the value current at click time is the one called.
     */
    public void setListener(CancelListener listener) {
        this.listener = listener;

    }

    public interface CancelListener {
        void onCancelClick();
    }
}
