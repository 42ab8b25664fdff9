/*
 * Shows a two-button prompt and reports which button was pressed. The base dialog drives the
 * steps: it sets the layout, looks up the confirm, cancel and tip text views, and places the
 * window centred with dismissal blocked. Click listeners are attached only after the dialog is
 * shown. A press on either button calls the matching listener method, if one is set, and then
 * cancels the dialog.
 */
package com.bratetix.onetwo.module.personal.wawa;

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

public class WawaBaoyouquanDialog extends BaseDialog {

    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;

    private BaoyouquanDialogListener listener;

    public WawaBaoyouquanDialog(@NonNull Context context) {
        super(context);
    }

    public WawaBaoyouquanDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WawaBaoyouquanDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wawa_baoyouquan);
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
        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // With both flags off, neither the back key nor a touch outside closes the dialog, so the
        // two buttons are the only way out.
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The dialog itself handles both clicks, so taps only take effect once the base class has
        // run afterShow.
        cancelView.setOnClickListener(this);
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
                // Cancelling runs after the callback, so the listener sees the dialog still open;
                // with no listener set, the button just closes it.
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

    public interface BaoyouquanDialogListener {

        void onConfirm();

        void onCancel();
    }


    /**
     * Only the most recent listener is kept, and it may be set at any point before a button is
     * pressed.
     */
    public void setListener(BaoyouquanDialogListener listener) {
        this.listener = listener;
    }

}
