/*
 * Shows a blocking notice built from a KickOutInfo whose tag chooses the confirm button's text and
 * action. bindKickInfo stores the info and, once the views exist, sets the button label and tip
 * text. onAfterCreate calls bindKickInfo again so that info given before creation is still shown.
 * Confirm may open KaiGuiZuActivity for the stored target id (tag 1) or MyBalanceActivity (tag 2)
 * before notifying the listener, while cancel only notifies. Either button calls the listener's
 * single onConfirm and then cancels the dialog.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;
import com.bratetix.onetwo.module.room.guibin.KaiGuiZuActivity;

public class KickOutDialog extends BaseDialog {
    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;
    /**
     * Set through setTargetId; only tag 1 uses it.
     */
    private String targetId;
    private KickOutInfo kickInfo;
    private KickOutListener listener;

    public KickOutDialog(@NonNull Context context) {
        super(context);
    }

    public KickOutDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected KickOutDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_kick_out);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // kickInfo must be set before the dialog is created, because bindKickInfo reads its tag
        // without a null check.
        bindKickInfo(kickInfo);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);
        tipView = findViewById(R.id.tv_tip);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // The back key and outside touches cannot cancel the dialog, so the listener is always
        // told through one of the buttons.
        setCancelable(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                // This also requires kickInfo; any tag other than 1 or 2 starts no screen and only
                // notifies the listener.
                if (kickInfo.getTag() == 1) { // 开贵族
                    KaiGuiZuActivity.startFrom(getContext(), targetId);
                } else if (kickInfo.getTag() == 2) { // 充值
                    MyBalanceActivity.startFrom(getContext(), null);
                }
                if (listener != null) {
                    listener.onConfirm();
                }

                // cancel() comes after startFrom, so the new screen is launched before the dialog
                // closes.
                cancel();
                break;
            case R.id.tv_cancel:
                // The cancel button reports through the same onConfirm as confirm, so a listener
                // cannot tell the two buttons apart.
                if (listener != null) {
                    listener.onConfirm();
                }
                cancel();
                break;
        }
    }


    /** The room number the noble offer (tag 1) opens KaiGuiZuActivity for. */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void bindKickInfo(KickOutInfo info) {
        this.kickInfo = info;
        // Views are null before bindViews, so an earlier call only stores the info, and
        // onAfterCreate applies it later.
        if (confirmView != null) {
            // Tags 1, 2 and 0 pick the labels Kick_tip_4, Kick_tip_3 and Kick_tip_2; any other tag
            // keeps the label from the layout.
            if (kickInfo.getTag() == 1) {
                confirmView.setText(getContext().getResources().getString(R.string.Kick_tip_4));
            } else if (kickInfo.getTag() == 2) {
                confirmView.setText(getContext().getResources().getString(R.string.Kick_tip_3));
            } else if (kickInfo.getTag() == 0) {
                confirmView.setText(getContext().getResources().getString(R.string.Kick_tip_2));
            }
        }
        if (tipView != null) {
            // A non-empty server message is shown; a null or empty one falls back to Kick_tip_1.
            if (TextUtils.isEmpty(kickInfo.getMsg()) == false) {
                tipView.setText(kickInfo.getMsg());
            } else {
                tipView.setText(getContext().getResources().getString(R.string.Kick_tip_1));
            }
        }

    }

    public void setListener(KickOutListener listener) {
        this.listener = listener;
    }

    public interface KickOutListener {
        void onConfirm();
    }
}
