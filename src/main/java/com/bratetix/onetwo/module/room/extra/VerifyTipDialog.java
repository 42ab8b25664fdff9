/*
 * Shows a confirm/cancel prompt with an optional message and reports to a VerifyListener. The
 * message follows the same deferred pattern as the other tip dialogs: setTip writes through when
 * tipView is bound, otherwise onAfterCreate applies the stored value. This is the only confirm
 * dialog here that stays cancelable by the back key and outside touches, and it relies on a
 * dismiss listener rather than a separate cancel callback.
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

public class VerifyTipDialog extends BaseDialog {
    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;
    /**
     * Pending message; while it stays null the layout's own text is kept.
     */
    private String tip;
    private VerifyListener listener;

    public VerifyTipDialog(@NonNull Context context) {
        super(context);
    }

    public VerifyTipDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected VerifyTipDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_verify_tip);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // tipView must already be bound by bindViews here; a null tip leaves the layout text
        // untouched.
        if (tip != null) {
            tipView.setText(tip);
        }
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
        // Because both flags are true, closing can happen without any button tap, which is why the
        // owner also needs onDismissed.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        // This dismiss listener fires on every close path: confirm, cancel button, back and
        // outside touch. After confirm the listener therefore gets onConfirm and then onDismissed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                // cancel() also dismisses, so confirm is followed by the dismiss listener set in
                // afterShow.
                cancel();
                break;
            // The cancel button has no callback of its own. Callers learn about it only through
            // onDismissed.
            case R.id.tv_cancel:
                cancel();
                break;
        }
    }

    public void setTip(String tip) {
        this.tip = tip;
        // A null tipView means the views are not bound yet, so the stored tip will be applied in
        // onAfterCreate.
        if (tipView != null) {
            tipView.setText(this.tip);
        }
    }

    public void setListener(VerifyListener listener) {
        // Can be replaced at any time; both the click handler and the dismiss listener read the
        // field when they fire.
        this.listener = listener;
    }

    public interface VerifyListener {
        public void onConfirm();

        public void onDismissed();
    }
}
