/*
 * Presents an incoming PK request, showing the sender number and time from a PKApplyInfo, and lets
 * the user refuse or accept it. The info can be set before or after the views are bound:
 * setApplyInfo writes to the views when they already exist, and onAfterCreate copies it in
 * otherwise. Every tap on the close icon, refuse or OK ends in cancel(). Refuse and OK first hand
 * the same PKApplyInfo object back to the PkApplyListener, while the close icon closes without any
 * callback.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.live.entity.PKApplyInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class PkApplyDialog extends BaseDialog {
    private TextView timeView;
    private TextView numberView;
    private TextView refuseView;
    private TextView okView;
    private ImageView closeView;
    /**
     * The request being shown, passed back unchanged to the listener on refuse or accept.
     */
    private PKApplyInfo applyInfo;
    private PkApplyListener listener;

    public PkApplyDialog(@NonNull Context context) {
        super(context);
    }

    public PkApplyDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PkApplyDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_pk_from);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Expects setApplyInfo to have been called before this runs, because applyInfo is read
        // here without a check.
        numberView.setText(applyInfo.from);
        timeView.setText(applyInfo.time);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        timeView = (TextView) findViewById(R.id.tv_time);
        numberView = (TextView) findViewById(R.id.tv_number);
        refuseView = (TextView) findViewById(R.id.tv_refuse);
        okView = (TextView) findViewById(R.id.tv_ok);
        closeView = (ImageView) findViewById(R.id.iv_close);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);

        applyLayout(0.8f, 0, Gravity.CENTER);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        closeView.setOnClickListener(this);
        okView.setOnClickListener(this);
        refuseView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // iv_close has no case, so a tap on it falls through to the cancel() below with no
        // listener call.
        switch (v.getId()) {
            case R.id.tv_refuse:
                if (listener != null) {
                    listener.onRefuse(applyInfo);
                }

                break;
            case R.id.tv_ok:
                if (listener != null) {
                    listener.onAgree(applyInfo);
                }

                break;
        }
        // Runs after the switch for every clicked view, so each of the three buttons closes the
        // dialog.
        cancel();
    }

    public void setApplyInfo(PKApplyInfo applyInfo) {
        this.applyInfo = applyInfo;
        // numberView serves as the bound-views check for both text fields, since bindViews sets
        // them together.
        if (numberView != null) {
            numberView.setText(this.applyInfo.from);
            timeView.setText(this.applyInfo.time);
        }
    }

    public void setListener(PkApplyListener listener) {
        this.listener = listener;
    }

    public interface PkApplyListener {
        public void onRefuse(PKApplyInfo applyInfo);

        public void onAgree(PKApplyInfo applyInfo);
    }
}
