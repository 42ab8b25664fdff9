/*
 * Shows a modal tip with confirm and cancel buttons. It loads its layout, binds its text views and
 * sizes itself centered. It then sets itself as the click handler of both buttons only in
 * afterShow. Either click first notifies the optional ConfirmListener and then cancels the dialog.
 * Back presses and outside touches are disabled, so the buttons are the only exits the dialog
 * offers.
 */
package com.bratetix.onetwo.module.shop.wawa.detail;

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

public class NoAddressTipDialog extends BaseDialog {


    private TextView cancelView;
    private TextView confirmView;
    private TextView tipView;
    /**
     * Optional callback, read at click time; while null, clicks only close the dialog.
     */
    private ConfirmListener listener;

    public NoAddressTipDialog(@NonNull Context context) {
        super(context);
    }

    public NoAddressTipDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected NoAddressTipDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wawa_noaddresstip);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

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
        this.applyLayout(0.85f, 0.0f, Gravity.CENTER);
        // Together with setCancelable(false), this blocks both outside taps and the back key from
        // closing the dialog.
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
        // The listener runs before cancel(), so it sees the dialog still showing; cancel() also
        // fires any OnCancelListener given to the constructor.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                this.cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                this.cancel();
                break;
        }
    }

    /**
     * May be called at any time, including with null, since onClick reads the field on each click.
     */
    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Exactly one of these methods is called per button press, always right before the dialog
     * cancels itself.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
