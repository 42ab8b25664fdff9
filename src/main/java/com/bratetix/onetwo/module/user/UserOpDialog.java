/*
 * Bottom-positioned dialog with two text options that forwards a tap to an optional OpListener and
 * then cancels itself. bindViews finds tv_jubao and tv_lahei, and afterShow attaches this dialog
 * as their click listener. onClick maps tv_jubao to onReport and tv_lahei to onBlacklist. The
 * listener field is read only at click time, so setOpListener may be called before or after
 * showing.
 */
package com.bratetix.onetwo.module.user;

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

public class UserOpDialog extends BaseDialog {

    private TextView reportView;
    private TextView blacklistView;

    private OpListener listener;

    public UserOpDialog(@NonNull Context context) {
        super(context);
    }

    public UserOpDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected UserOpDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_user_op);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        reportView = (TextView) findViewById(R.id.tv_jubao);
        blacklistView = (TextView) findViewById(R.id.tv_lahei);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        blacklistView.setOnClickListener(this);
        reportView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_jubao:
                // Without a listener the tap does nothing beyond closing the dialog.
                if (listener != null) {
                    listener.onReport();
                }
                break;
            case R.id.tv_lahei:
                if (listener != null) {
                    listener.onBlacklist();
                }
                break;
        }
        // Uses cancel rather than dismiss, so an OnCancelListener, such as the one taken by the
        // protected constructor, also runs for any click routed here.
        cancel();
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1f, 0f, Gravity.BOTTOM);
    }

    /**
     * Passing null turns the callbacks off; the dialog still closes on a tap.
     */
    public void setOpListener(OpListener listener) {
        this.listener = listener;
    }

    public interface OpListener {
        void onReport();

        void onBlacklist(); // 拉黑
    }
}
