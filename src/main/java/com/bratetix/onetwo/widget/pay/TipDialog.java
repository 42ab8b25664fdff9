/*
 * Single-button notice dialog with a title, a content line and a configurable confirm label. Texts
 * may be set before the views exist: onAfterCreate applies those that are non-null and keeps the
 * layout's defaults for the rest, while later setter calls update the views directly. The listener
 * hears about confirm taps and about every dismissal.
 */
package com.bratetix.onetwo.widget.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class TipDialog extends BaseDialog implements DialogInterface.OnDismissListener {

    /**
     * Optional; when null, the confirm button simply closes the dialog.
     */
    private TipListener listener;
    private TextView confirmView;
    private TextView contentView;
    private TextView titleView;
    /**
     * Pending texts kept until onAfterCreate; null means the layout's own text stays.
     */
    private String title;
    private String content;
    private String confirmText;

    public TipDialog(@NonNull Context context) {
        super(context);
    }

    public TipDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected TipDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_tip);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        if (title != null) {
            titleView.setText(title);
        }
        if (content != null) {
            contentView.setText(content);
        }
        if (confirmText != null) {
            confirmView.setText(confirmText);
        }
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        confirmView = findViewById(R.id.tv_confirm);
        contentView = findViewById(R.id.tv_content);
        titleView = findViewById(R.id.tv_title);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.75f, 0);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        confirmView.setOnClickListener(this);
        // The dialog is its own dismiss listener, so onDismissed fires however it closes, including
        // right after confirm.
        setOnDismissListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // A confirm tap gives the listener onConfirm, then onDismissed once cancel dismisses
            // the dialog.
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
        }
        // Cancel runs for any click routed here, not just confirm.
        cancel();
    }

    /**
     * Before the views are bound this only stores the title; afterwards it passes even a null
     * straight to the view, unlike onAfterCreate.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    /**
     * Follows the same store-then-update pattern as setTitle, for the content line.
     */
    public void setContent(String content) {
        this.content = content;
        if (contentView != null) {
            contentView.setText(this.content);
        }
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        if (confirmView != null) {
            confirmView.setText(this.confirmText);
        }
    }

    public void setListener(TipListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * onDismissed also arrives when the dialog closes without a confirm tap.
     */
    public interface TipListener {
        void onConfirm();

        void onDismissed();
    }
}
