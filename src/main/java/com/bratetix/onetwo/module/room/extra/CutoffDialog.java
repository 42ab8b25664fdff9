/*
 * Shows a fixed notice from the dialog_cutoff layout with a single button. The base dialog's hooks
 * inflate the layout, bind the button, size the window and lock it, then wire the click. Tapping
 * the button reports onConfirm to the optional CutoffListener and then cancels the dialog. Because
 * the back key and outside touches cannot cancel it, that button is its only way out.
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

public class CutoffDialog extends BaseDialog {
    private TextView cancelView;
    private CutoffListener cutoffListener;

    public CutoffDialog(@NonNull Context context) {
        super(context);
    }

    public CutoffDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected CutoffDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_cutoff);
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
        // Together with setCanceledOnTouchOutside(false), this means only the button's explicit
        // cancel() closes the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The dialog itself is the click listener, so the tap is handled by onClick below.
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The button with id tv_cancel reports onConfirm, not a cancel callback, before the
            // dialog closes.
            case R.id.tv_cancel:
                if (cutoffListener != null) {
                    cutoffListener.onConfirm();
                }
                cancel();
                break;
        }
    }


    /**
     * Optional; with no listener set, the button just closes the dialog.
     */
    public void setCutoffListener(CutoffListener listener) {
        this.cutoffListener = listener;
    }

    public interface CutoffListener {
        void onConfirm();
    }
}
