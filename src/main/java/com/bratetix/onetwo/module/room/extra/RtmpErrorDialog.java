/*
 * Shows a blocking two-button prompt from the dialog_rtmp_error layout and reports the choice to
 * an RtmpErrorListener before closing itself. afterViews turns off both back-key and outside-touch
 * cancelling, so the user has to pick confirm or cancel. Both buttons are wired in afterShow to
 * the shared onClick, where the callback always runs before cancel().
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

public class RtmpErrorDialog extends BaseDialog {
    private TextView confirmView;
    private TextView cancelView;
    /**
     * May stay null; the buttons still close the dialog, they just report nothing.
     */
    private RtmpErrorListener listener;

    public RtmpErrorDialog(@NonNull Context context) {
        super(context);
    }

    public RtmpErrorDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected RtmpErrorDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_rtmp_error);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);

        applyLayout(0.85f, 0, Gravity.CENTER);
        // With both flags false, the dialog closes only through cancel() in onClick or a direct
        // call from its owner.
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
                    // The listener is told first, so it reacts while the dialog is still showing.
                    listener.onConfirm();
                }
                // Needed on both branches; without it the dialog, which cannot be cancelled
                // otherwise, would stay on screen.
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

    public void setListener(RtmpErrorListener listener) {
        this.listener = listener;
    }

    public interface RtmpErrorListener {
        public void onConfirm();

        public void onCancel();
    }
}
