package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.view.View;

import com.bratetix.onetwo.application.abs.AbsDialog;

/**
 * The dialog every dialog builds on: the hooks of AbsDialog and a click listener that subclasses
 * override.
 */
public abstract class BaseDialog extends AbsDialog implements View.OnClickListener {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Closes the dialog for good.
     */
    public void release() {
        dismiss();
        clearFields();
    }
}
