/*
 * Shows a fixed notice whose content comes entirely from the dialog_paymode_endtip layout, with no
 * bound views, no listener and no click handling. The BaseDialog hooks are overridden only to set
 * the content and apply the centered layout, and the default cancel behaviour is left untouched.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class PaymodeEndTipDialog extends BaseDialog {

    public PaymodeEndTipDialog(@NonNull Context context) {
        super(context);
    }

    public PaymodeEndTipDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PaymodeEndTipDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Any text shown is whatever the layout holds, because nothing here keeps a reference that
        // could change it after inflation.
        setContentView(R.layout.dialog_paymode_endtip);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {

    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);

        // The same applyLayout arguments as the confirm dialogs in this package, so this notice
        // matches their size and position.
        applyLayout(0.85f, 0, Gravity.CENTER);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
    }

}
