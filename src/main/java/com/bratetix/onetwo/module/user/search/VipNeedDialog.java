/*
 * Shows a centered dialog with confirm and cancel buttons that can also be dismissed with back or
 * a tap outside it. Confirm calls the registered OnVipConfirmListener, if there is one, and closes
 * the dialog. Cancel only closes it. Views are looked up in bindViews and get the dialog as their
 * click handler in afterShow.
 */
package com.bratetix.onetwo.module.user.search;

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

public class VipNeedDialog extends BaseDialog {

    private OnVipConfirmListener confirmListener;
    private TextView confirmView;
    private TextView cancelView;

    public VipNeedDialog(@NonNull Context context) {
        super(context);
    }

    public VipNeedDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected VipNeedDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_vip_need);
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
        // Centers the dialog. The other two arguments are passed to BaseDialog's applyLayout as
        // they stand.
        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseDialog's own click handling runs first, before the buttons are told apart.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                // Closes the dialog after the listener returns, whether or not a listener is set.
                cancel();
                break;
            case R.id.tv_cancel:
                cancel();
                break;

        }
    }

    /**
     * The listener may stay null, and confirm then only closes the dialog.
     */
    public void setOnVipConfirmListener(OnVipConfirmListener listener) {
        this.confirmListener = listener;
    }

    public interface OnVipConfirmListener {
        void onConfirm();
    }
}
