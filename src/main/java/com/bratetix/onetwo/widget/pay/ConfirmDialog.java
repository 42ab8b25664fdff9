/*
 * Two-button confirmation dialog with a message line. A confirm tap notifies the registered
 * listener and then cancels the dialog; a cancel tap, the back key or an outside touch just
 * cancels it without calling the listener. The message may be set before the views exist, in which
 * case onAfterCreate applies it.
 */
package com.bratetix.onetwo.widget.pay;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class ConfirmDialog extends BaseDialog {


    /**
     * Optional; when null, the confirm button still closes the dialog.
     */
    private ConfirmListener listener;
    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;
    private String message;

    public ConfirmDialog(@NonNull Context context) {
        super(context);
    }

    public ConfirmDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ConfirmDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_common_confirm);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // A null message leaves whatever text the layout defines.
        if (message != null) {
            tipView.setText(message);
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
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }


    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The dialog itself handles both clicks through onClick.
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // The listener runs before cancel, so it fires while the dialog is still showing.
                if (listener != null) {
                    listener.onConfirm();
                }
                cancel();
                break;
        }
    }

    /**
     * Once the view is bound, the text updates at once; earlier calls only store it for
     * onAfterCreate. Unlike onAfterCreate, this passes a null straight to the view.
     */
    public void setMessage(String message) {
        this.message = message;
        if (tipView != null) {
            tipView.setText(this.message);
        }
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Single callback for the confirm button; cancelling the dialog produces no callback here.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
