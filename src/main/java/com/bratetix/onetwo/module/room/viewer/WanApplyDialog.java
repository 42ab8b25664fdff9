/*
 * Modal dialog that shows one WanItem's title, price and introduction and reports the user's
 * confirmation through ApplyListener. The item can be set before or after the views are bound:
 * setWanItem fills the views at once only when they exist, and onAfterCreate shows an item that
 * was set earlier. Both the close icon and the ok button close the dialog, and only the ok button
 * calls the listener first.
 */
package com.bratetix.onetwo.module.room.viewer;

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

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.pojo.wan.WanItem;

public class WanApplyDialog extends BaseDialog {

    private TextView tvTitle;
    private TextView tvTitleLarge;
    private TextView tvBalance;
    private TextView tvIntr;
    private TextView tvOk;
    private ImageView ivClose;

    private WanItem wanItem;
    private ApplyListener listener;

    public WanApplyDialog(@NonNull Context context) {
        super(context);
    }

    public WanApplyDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WanApplyDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wan_apply);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // An item set before the views were bound was only stored by setWanItem, so it is shown
        // here.
        if (wanItem != null) {
            showWanItem();
        }
    }

    @Override
    protected void bindViews(Bundle bundle) {
        tvTitle = findViewById(R.id.tv_title);
        tvTitleLarge = findViewById(R.id.tv_title_large);
        tvBalance = findViewById(R.id.tv_balance);
        tvIntr = findViewById(R.id.tv_intr);
        tvOk = findViewById(R.id.tv_ok);
        ivClose = findViewById(R.id.iv_close);
    }

    @Override
    protected void afterViews(Bundle bundle) {
        super.afterViews(bundle);
        applyLayout(0.7f, 0.0f, Gravity.CENTER);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        ivClose.setOnClickListener(this);
        tvOk.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                if (listener != null) {
                    // The listener receives the dialog's current item, which is null if setWanItem
                    // was never called.
                    listener.onApply(wanItem);
                }
                break;
            default:
                break;
        }
        // Runs for every click routed here, after any listener call has returned, so the close
        // icon and the ok button both dismiss the dialog.
        cancel();
    }

    public void setWanItem(WanItem wanItem) {
        this.wanItem = wanItem;
        // A non-null tvTitle means bindViews has run; before that, showWanItem would dereference
        // unbound views.
        if (tvTitle != null) {
            showWanItem();
        }
    }

    private void showWanItem() {
        tvTitle.setText(wanItem.title);
        tvTitleLarge.setText(wanItem.title);
        // The amount is followed directly by the configured balance name with no space, so a money
        // of 50 and a balance name of "coins" shows "50coins".
        tvBalance.setText(wanItem.money + App.getApp().getAppConfig().balance_name);
        tvIntr.setText(wanItem.introduce);
    }

    public static interface ApplyListener {
        void onApply(WanItem wanItem);
    }

    public void setListener(ApplyListener listener) {
        this.listener = listener;
    }
}
