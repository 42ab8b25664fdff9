/*
 * Confirm/cancel dialog whose tip text gets two values substituted into it. setValues stores the
 * values and applies them at once if the tip view already exists; otherwise onAfterCreate applies
 * them once both are non-null. Substitution edits whatever text the tip view holds at that moment.
 * The buttons work as in the other prompts: callback first, then cancel, with back and outside
 * touches disabled.
 */
package com.bratetix.onetwo.module.personal.wawa.extra;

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

public class ReplaceTextDialog extends BaseDialog {

    private TextView confirmView;
    private TextView cancelView;
    private TextView tipView;
    private String nValue;
    private String aValue;

    private ReplaceTextListener listener;

    public ReplaceTextDialog(@NonNull Context context) {
        super(context);
    }

    public ReplaceTextDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ReplaceTextDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wawa_dhok);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Values set before the dialog was created are applied here; this relies on the tip view
        // having been bound by the time this hook runs.
        if (aValue != null && nValue != null) {
            replaceText();
        }
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {

        confirmView = (TextView) findViewById(R.id.tv_confirm);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        tipView = (TextView) findViewById(R.id.tv_tip);

    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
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
                if (listener != null) {
                    listener.onConfirm();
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

    public void setValues(String aValue, String nValue) {
        this.aValue = aValue;
        this.nValue = nValue;
        // Before binding, the values just wait for onAfterCreate; once the view exists, both must
        // be non-null, since String.replace rejects a null replacement.
        if (tipView != null) {
            replaceText();
        }
    }

    // Fills the "n" and "a" placeholders of the tip text
    private void replaceText() {
        String tipRaw = tipView.getText().toString();
        // Every lowercase n and a in the text is replaced, n first, so letters inside nValue also
        // meet the a pass: tip "n of a" with n "3" and a "5" gives "3 of 5", but n "a1" gives "51
        // of 5".
        tipRaw = tipRaw.replace("n", nValue);
        tipRaw = tipRaw.replace("a", aValue);
        // The result overwrites the source text, so a second call works on already-filled text and
        // no longer finds the original placeholders.
        tipView.setText(tipRaw);
    }

    public interface ReplaceTextListener {

        void onConfirm();

        void onCancel();
    }


    public void setListener(ReplaceTextListener listener) {
        this.listener = listener;
    }

}
