/*
 * Modal dialog that explains the permission request and passes the user's choice through a
 * PermissionCallback. Confirm calls onProceed, cancel calls onCancel, and either button then
 * closes the dialog. Touches outside the dialog and the back key cannot close it, so one of the
 * two buttons must be used.
 */
package com.bratetix.onetwo.module.launcher;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class RequestPermissionDialog extends BaseDialog {
    private PermissionCallback listener;

    private TextView confirmView;
    private TextView cancelView;

    public RequestPermissionDialog(@NonNull Context context) {
        super(context);
    }

    public RequestPermissionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected RequestPermissionDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_requestpermission);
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
        applyLayout(0.85F, 0.0F, 17);// 0.85 代表宽度占比
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    /**
     * The listener runs before cancel(); with no listener set, either button only closes the
     * dialog. Clicks on other views go only to the base class.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onProceed();
                }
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

    // 以下为调用者自定义参数
    public void setListener(PermissionCallback listener) {
        // Must be set before a button is pressed for the choice to reach the caller; a later call
        // replaces the previous listener.
        this.listener = listener;
    }

}
