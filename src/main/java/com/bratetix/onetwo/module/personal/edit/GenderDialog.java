/*
 * Dialog with bottom gravity and two TextView choices. A tap sends a fixed code to an optional
 * OnGenderSelectedListener and then cancels the dialog. Views are found in bindViews, and
 * afterShow makes the dialog the click listener for both of them.
 */
package com.bratetix.onetwo.module.personal.edit;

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

public class GenderDialog extends BaseDialog {
    private TextView tvBoy;
    private TextView tvGirl;

    public GenderDialog(@NonNull Context context) {
        super(context);
    }

    public GenderDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected GenderDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_gender);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        tvGirl = (TextView) findViewById(R.id.tv_girl);
        tvBoy = (TextView) findViewById(R.id.tv_boy);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);

        // Requires bindViews to have set both fields first.
        tvBoy.setOnClickListener(this);
        tvGirl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // tv_boy maps to the string "1" and tv_girl to "0"; the listener gets these codes, not
            // the labels shown.
            case R.id.tv_boy:
                if (this.listener != null) {
                    this.listener.onGenderSelected("1");
                }
                break;
            case R.id.tv_girl:
                if (this.listener != null) {
                    this.listener.onGenderSelected("0");
                }
                break;
        }

        // Every click closes the dialog, even when no listener is set or the id matches neither
        // case.
        cancel();
    }


    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1.0f, 0f, Gravity.BOTTOM);
    }

    public interface OnGenderSelectedListener {
        void onGenderSelected(String gender);
    }

    /**
     * Null until setGenderListener is called; a null listener just skips the callback.
     */
    private OnGenderSelectedListener listener;

    public void setGenderListener(OnGenderSelectedListener listener) {
        this.listener = listener;
    }
}
