/*
 * Shows an update prompt that the user cannot cancel, with three actions (download, open web and
 * skip), and passes each tap to an UpdateTipCallback. Views are bound in bindViews and listeners
 * are attached in afterShow. Each time the dialog is shown, the skip row's visibility follows the
 * hideSkip flag.
 */
package com.bratetix.onetwo.module.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class ApkUpdateDialog extends BaseDialog implements DialogInterface.OnShowListener {

    private UpdateTipCallback updateListener;
    private TextView downloadText;
    private TextView goText;
    private LinearLayout skipLayout;
    /**
     * Read only in onShow, so it must be set before show() to affect that display; the default
     * false keeps the skip row visible.
     */
    private boolean hideSkip = false;

    public ApkUpdateDialog(@NonNull Context context) {
        super(context);
    }

    public ApkUpdateDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ApkUpdateDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_apkupdate);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.85f, 0, Gravity.CENTER);
        // With both flags off, back presses and outside taps do not dismiss the dialog, and none
        // of the click handlers here dismiss it either, so closing is left to the callback or
        // other callers.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The view is null until bindViews has run; in that case the flag is simply not applied.
        if (skipLayout != null) {
            skipLayout.setVisibility(hideSkip ? View.GONE : View.VISIBLE);
        }
    }


    @Override
    protected void bindViews(Bundle savedInstanceState) {
        downloadText = (TextView) findViewById(R.id.tv_download);
        goText = (TextView) findViewById(R.id.tv_go);
        skipLayout = (LinearLayout) findViewById(R.id.skipLL);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        downloadText.setOnClickListener(this);
        goText.setOnClickListener(this);
        skipLayout.setOnClickListener(this);
        // onShow runs only once this registration is made, since nothing else here sets the
        // dialog's show listener.
        this.setOnShowListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tap only notifies the callback; with no listener set, taps do nothing.
        switch (v.getId()) {
            case R.id.tv_download:
                if (updateListener != null) {
                    updateListener.onDownload();
                }
                break;
            case R.id.tv_go:
                if (updateListener != null) {
                    updateListener.onOpenWeb();
                }
                break;
            case R.id.skipLL:
                if (updateListener != null) {
                    updateListener.onCancel();
                }
                break;
        }
    }

    public void setHideSkip(boolean b) {
        this.hideSkip = b;
    }


    public void setUpdateListener(UpdateTipCallback updateListener) {
        this.updateListener = updateListener;
    }
}
