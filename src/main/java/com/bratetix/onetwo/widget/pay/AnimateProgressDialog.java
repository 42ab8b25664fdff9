/*
 * Progress dialog that spins an image endlessly while shown, with an optional tip line. The tip
 * can be set before or after the views are bound, because both onAfterCreate and setTip push it to
 * the view. The dialog is its own show, cancel and dismiss listener, so a single lazily built
 * rotation animator starts on show and is cancelled when the dialog closes.
 */
package com.bratetix.onetwo.widget.pay;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class AnimateProgressDialog extends BaseDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private ImageView gifView;
    /**
     * Built on the first show and reused for later shows; it stays null until then, which the
     * cancel and dismiss handlers check for.
     */
    private ObjectAnimator rotationAnimator;
    private TextView tipView;
    private String tip;

    public AnimateProgressDialog(@NonNull Context context) {
        super(context);
    }

    public AnimateProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected AnimateProgressDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_animateprogress);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.8f, 0, Gravity.CENTER);
        // The back key cancels the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceStat) {
        // An empty or null tip hides the line entirely instead of showing a blank row.
        if (TextUtils.isEmpty(tip)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        gifView = findViewById(R.id.iv_gif);
        tipView = findViewById(R.id.tv_tip);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        setOnShowListener(this);
        setOnDismissListener(this);
        setOnCancelListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (rotationAnimator == null) {
            // With only an end value given, the start angle is read from the view when the
            // animator starts; each turn takes 3000 ms.
            rotationAnimator = ObjectAnimator.ofFloat(gifView, "rotation", 360).setDuration(3000);
            rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        rotationAnimator.start();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (rotationAnimator != null) {
            // Cancelling a dialog also dismisses it, so onDismiss runs after this; cancelling an
            // animator that is not running does nothing.
            rotationAnimator.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
    }

    public void setTip(String tip) {
        this.tip = tip;
        // Before bindViews the view is null, so the value is only stored for onAfterCreate to
        // apply.
        if (tipView != null) {
            if (TextUtils.isEmpty(this.tip)) {
                tipView.setVisibility(View.GONE);
            } else {
                tipView.setText(this.tip);
                tipView.setVisibility(View.VISIBLE);
            }
        }
    }
}
