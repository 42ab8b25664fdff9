/*
 * Presents a user's request, showing avatar, title and nickname from a WanApplyInfo, and lets the
 * owner refuse or accept it through a WanApplyListener. The info can be set before or after
 * binding: setApplyInfo fills the views when titleView exists, and otherwise onAfterCreate calls
 * bindInfo once the info is present. Back key and outside touches are disabled, and every tap
 * handled in onClick ends in cancel(). Refuse and OK pass the same WanApplyInfo object back before
 * the dialog closes.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.live.entity.WanApplyInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.widget.view.AvatarView;

public class WanApplyDialog extends BaseDialog {
    private TextView titleView;
    private TextView nameView;
    private TextView okView;
    private TextView refuseView;
    private AvatarView avatarView;
    /**
     * The request being shown, handed back unchanged to the listener on refuse or accept.
     */
    private WanApplyInfo applyInfo;
    private WanApplyListener listener;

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
        setContentView(R.layout.dialog_wan_fromuser);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Without info there is nothing to show yet; a later setApplyInfo will bind it.
        if (applyInfo != null) {
            bindInfo();
        }
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        nameView = (TextView) findViewById(R.id.tv_name);
        titleView = (TextView) findViewById(R.id.tv_title);
        refuseView = (TextView) findViewById(R.id.tv_refuse);
        okView = (TextView) findViewById(R.id.tv_ok);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);

        applyLayout(0.7f, 0, Gravity.CENTER);
        // With both disabled, the refuse and OK buttons are the only user-driven way to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        refuseView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_refuse:
                if (listener != null) {
                    listener.onRefuse(applyInfo);
                }

                break;
            case R.id.tv_ok:
                if (listener != null) {
                    listener.onAgree(applyInfo);
                }

                break;
        }
        // Runs after the switch for every handled click, so the dialog closes on refuse and on OK
        // alike.
        cancel();
    }

    public void setApplyInfo(WanApplyInfo applyInfo) {
        this.applyInfo = applyInfo;
        // titleView is used as the sign that bindViews has run, because bindInfo writes to all
        // four views.
        if (titleView != null) {
            bindInfo();
        }
    }

    private void bindInfo() {
        avatarView.setAvatarUrl(applyInfo.getAvatar());
        // Always passes the fixed string "0", whatever the applicant's data holds.
        avatarView.setVipTime("0");
        titleView.setText(applyInfo.getTitle());
        // Expects applyInfo to be non-null; both callers check that before getting here.
        nameView.setText(applyInfo.getNickname());
    }

    public void setListener(WanApplyListener listener) {
        this.listener = listener;
    }

    public interface WanApplyListener {
        public void onRefuse(WanApplyInfo applyInfo);

        public void onAgree(WanApplyInfo applyInfo);
    }
}
