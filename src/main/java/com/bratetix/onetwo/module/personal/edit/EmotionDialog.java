/*
 * Dialog laid out with bottom gravity that offers three TextView options. A tap reports the tapped
 * option's displayed text to an optional OnEmotionSelectedListener and then cancels the dialog.
 * The layout is inflated in initContent, the three views are looked up in bindViews, and click
 * handling is attached in afterShow. The dialog itself is the shared OnClickListener for all three
 * views.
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

public class EmotionDialog extends BaseDialog {
    private TextView tvSingle;
    private TextView tvSecret;
    private TextView tvLove;

    public EmotionDialog(@NonNull Context context) {
        super(context);
    }

    public EmotionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected EmotionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_emotion);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        tvSecret = (TextView) findViewById(R.id.tv_secret);
        tvSingle = (TextView) findViewById(R.id.tv_single);
        tvLove = (TextView) findViewById(R.id.tv_love);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);

        // These calls need the fields already filled by bindViews; a null view here throws
        // NullPointerException.
        tvSecret.setOnClickListener(this);
        tvSingle.setOnClickListener(this);
        tvLove.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The value sent is the label currently displayed, so changing the layout text changes
        // what the listener receives.
        switch (v.getId()) {
            case R.id.tv_secret:
                if (this.listener != null) {
                    this.listener.onEmotionSelected(tvSecret.getText().toString());
                }

                break;
            case R.id.tv_single:
                if (this.listener != null) {
                    this.listener.onEmotionSelected(tvSingle.getText().toString());
                }
                break;
            case R.id.tv_love:
                if (this.listener != null) {
                    this.listener.onEmotionSelected(tvLove.getText().toString());
                }
                break;
        }

        // This runs for every click, whether or not the id matched and whether or not a listener
        // is set. Any tap on a registered view closes the dialog through cancel(), which also
        // fires a set OnCancelListener.
        cancel();
    }


    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1.0f, 0f, Gravity.BOTTOM);
    }

    public interface OnEmotionSelectedListener {
        void onEmotionSelected(String emotion);
    }

    /**
     * Null until setEmotionListener is called; while it is null, selections are dropped but the
     * dialog still closes.
     */
    private OnEmotionSelectedListener listener;

    public void setEmotionListener(OnEmotionSelectedListener listener) {
        this.listener = listener;
    }
}
