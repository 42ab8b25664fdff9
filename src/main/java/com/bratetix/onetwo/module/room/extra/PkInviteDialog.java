/*
 * Collects a target number and a time from two text fields and sends them to a PkInviteListener,
 * either as a direct invite or as a random request that carries only the time. Unlike the other
 * dialogs here, OK and random leave the dialog open; only the close icon cancels it, so the caller
 * has to close it when it is done. Text is read at the moment of the tap and passed on as raw
 * strings with no trimming or checks, so empty fields arrive as empty strings.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class PkInviteDialog extends BaseDialog {
    private TextView randomView;
    private TextView okView;
    private ImageView closeView;
    private EditText numberEdit;
    private EditText timeEdit;
    private PkInviteListener listener;

    public PkInviteDialog(@NonNull Context context) {
        super(context);
    }

    public PkInviteDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PkInviteDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_pk_to);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        timeEdit = (EditText) findViewById(R.id.et_time);
        numberEdit = (EditText) findViewById(R.id.et_number);
        randomView = (TextView) findViewById(R.id.tv_random);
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
        // All three controls share this dialog as their click listener and are told apart by id in
        // onClick.
        closeView.setOnClickListener(this);
        okView.setOnClickListener(this);
        randomView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_close:
                cancel();
                break;
            case R.id.tv_ok:
                if (listener != null) {
                    // The fields are read only when a listener is set; with none, tapping OK has
                    // no effect at all.
                    String number = numberEdit.getText().toString();
                    String time = timeEdit.getText().toString();
                    listener.onInvite(number, time);
                }

                break;
            case R.id.tv_random:
                if (listener != null) {
                    // The number field is ignored on this path; only the time is passed on.
                    String time = timeEdit.getText().toString();
                    listener.onRandom(time);
                }
                break;
        }
    }

    public void setListener(PkInviteListener listener) {
        this.listener = listener;
    }

    public interface PkInviteListener {

        public void onInvite(String number, String time);

        public void onRandom(String time);
    }
}
