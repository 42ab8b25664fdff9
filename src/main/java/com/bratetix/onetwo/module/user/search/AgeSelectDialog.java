/*
 * Shows five age ranges and a cancel entry, and reports the user's pick to an OnAgeSelectListener
 * before closing itself. initContent sets the layout, bindViews looks up the six text views, and
 * afterShow makes the dialog the click handler for all of them, so every tap ends in onClick. Each
 * range is reported as a code from "1" to "5" together with its display text. Cancel reports two
 * empty strings, so the caller can clear its age filter in the same callback.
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

public class AgeSelectDialog extends BaseDialog {

    /**
     * May stay null. Every branch of onClick checks it, and a tap then only closes the dialog.
     */
    private OnAgeSelectListener listener;
    private TextView cancelView;
    private TextView age18To20View;
    private TextView age20To24View;
    private TextView age24To28View;
    private TextView age28To35View;
    private TextView age35AboveView;

    public AgeSelectDialog(@NonNull Context context) {
        super(context);
    }

    public AgeSelectDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected AgeSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_ageselect);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        age18To20View = (TextView) findViewById(R.id.tv_18_20);
        age20To24View = (TextView) findViewById(R.id.tv_20_24);
        age24To28View = (TextView) findViewById(R.id.tv_24_28);
        age28To35View = (TextView) findViewById(R.id.tv_28_35);
        age35AboveView = (TextView) findViewById(R.id.tv_35above);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        // Places the dialog at the bottom of the window. The other two arguments are passed to
        // BaseDialog's applyLayout as they stand.
        applyLayout(0.7f, 0, Gravity.BOTTOM);

    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The fields set in bindViews are used here, so bindViews must have run before afterShow
        // or these calls fail on null views.
        cancelView.setOnClickListener(this);
        age18To20View.setOnClickListener(this);
        age20To24View.setOnClickListener(this);
        age24To28View.setOnClickListener(this);
        age28To35View.setOnClickListener(this);
        age35AboveView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case maps a view id to a value code and the text to show for it. An id that is not
        // listed reports nothing, but the dialog still closes.
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    // Empty value and empty text mean no age filter, as opposed to one of the five
                    // range codes.
                    listener.onAgeSelected("", "");
                }
                break;
            case R.id.tv_18_20:
                if (listener != null) {
                    listener.onAgeSelected("1", "18-20");
                }
                break;
            case R.id.tv_20_24:
                if (listener != null) {
                    listener.onAgeSelected("2", "20-24");
                }
                break;
            case R.id.tv_24_28:
                if (listener != null) {
                    listener.onAgeSelected("3", "24-28");
                }
                break;
            case R.id.tv_28_35:
                if (listener != null) {
                    listener.onAgeSelected("4", "28-35");
                }
                break;
            case R.id.tv_35above:
                if (listener != null) {
                    listener.onAgeSelected("5", "35以上");
                }
                break;

        }
        // Runs after any branch, so each tap, including one that matches no case, dismisses the
        // dialog.
        cancel();
    }

    public void setOnAgeSelectListener(OnAgeSelectListener listener) {
        this.listener = listener;
    }

    public interface OnAgeSelectListener {
        /**
         * value is the code sent on to the caller ("" or "1" to "5"), and showText is the label
         * shown for it, for example "20-24" for value "2".
         */
        void onAgeSelected(String value, String showText);
    }
}
