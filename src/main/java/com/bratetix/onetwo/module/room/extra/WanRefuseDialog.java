/*
 * Shows a dialog that reports a refused request, with a title and a balance line taken from a
 * WanRefuseInfo. The info can arrive before or after the views are bound: setRefuseInfo and
 * onAfterCreate each fill the views only when the other half is ready. Both the close icon and the
 * OK text route their clicks to onClick, which cancels the dialog.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.live.entity.WanRefuseInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseDialog;

public class WanRefuseDialog extends BaseDialog{
    private TextView titleView;
    private TextView balanceView;
    private TextView okView;
    private ImageView closeView;

    /**
     * Null until setRefuseInfo is called; fillViews reads it without a null check, so it is only
     * called once this is set.
     */
    private WanRefuseInfo refuseInfo;

    public WanRefuseDialog(@NonNull Context context) {
        super(context);
    }

    public WanRefuseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WanRefuseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wan_refused);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Covers the case where setRefuseInfo ran before the views existed; otherwise
        // setRefuseInfo has already filled them or will do so.
        if(refuseInfo!=null){
            fillViews();
        }
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        titleView = (TextView) findViewById(R.id.tv_title);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        okView = (TextView) findViewById(R.id.tv_ok);
        closeView = (ImageView) findViewById(R.id.iv_close);

    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The dialog itself is the click listener, so both views end up in onClick.
        closeView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // 关闭按钮和确定按钮都只关闭对话框
        cancel();
    }

    public void setRefuseInfo(WanRefuseInfo refuseInfo) {
        this.refuseInfo = refuseInfo;
        // titleView is non-null only after bindViews, so this fills the views at once only when
        // the dialog is already built.
        if(titleView!=null){
            fillViews();
        }
    }

    private void fillViews() {
        titleView.setText(refuseInfo.getTitle());
        // The amount is followed directly by the configured balance name with no separator, e.g.
        // money 50 gives "50" plus that name.
        balanceView.setText(refuseInfo.getMoney()+ App.getApp().getAppConfig().balance_name);
    }
}
