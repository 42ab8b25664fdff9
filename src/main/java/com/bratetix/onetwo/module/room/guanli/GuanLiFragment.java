/*
 * Builds a room management menu for one selected user from fragment arguments: the room's admin id
 * list, the user id, and the room's ban and jinbo flags. onInitViews decides which entries are
 * visible and which of two labels each toggle entry shows, and it records whether the user is an
 * admin. Each tap forwards to OnGuanLiListener and then calls onCancel, so the host can always
 * close the menu after an action. Without a user id, only the admin list, block list and cancel
 * entries stay visible.
 */
package com.bratetix.onetwo.module.room.guanli;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;

import java.util.ArrayList;

public class GuanLiFragment extends BaseFragment {

    private TextView tv_setadmin;
    private TextView tv_adminlist;
    private TextView tv_blocklist;
    private TextView tv_switchchat;
    private TextView tv_kick;
    private TextView tv_jinbo;
    private TextView tv_close;
    private TextView tv_cancel;
    private RelativeLayout parentRL;


    private ArrayList<String> mAdmins;// 当前房间管理员列表用户Id字符串
    private String mUserId;    //当前用于那点的用户id
    private boolean mIsAdmin;  //当前选中用户是不是管理员
    private boolean mIsBan;  //当前房间是不是禁言模式
    /**
     * Read from "isjinbo"; it only chooses between the GuanLi_txt_8 and GuanLi_txt_9 labels of the
     * jinbo entry.
     */
    private boolean mIsJinbo;
    /**
     * May stay null; every click path checks it, so with no listener set a tap does nothing.
     */
    private OnGuanLiListener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragmnet_guanli);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // When "userid" is passed, "admins" must be passed too, because onInitViews calls contains
        // on this list in that case.
        mAdmins = bundle.getStringArrayList("admins");
        mUserId = bundle.getString("userid");
        mIsBan = bundle.getBoolean("isban");
        mIsJinbo = bundle.getBoolean("isjinbo");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_setadmin = (TextView) findViewById(R.id.tv_setadmin);
        tv_adminlist = (TextView) findViewById(R.id.tv_adminlist);
        tv_blocklist = (TextView) findViewById(R.id.tv_blocklist);
        tv_switchchat = (TextView) findViewById(R.id.tv_switchchat);
        tv_kick = (TextView) findViewById(R.id.tv_kick);
        tv_jinbo = (TextView) findViewById(R.id.tv_jinbo);
        tv_close = (TextView) findViewById(R.id.tv_close);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_setadmin.setOnClickListener(this);
        tv_adminlist.setOnClickListener(this);
        tv_blocklist.setOnClickListener(this);
        tv_switchchat.setOnClickListener(this);
        tv_kick.setOnClickListener(this);
        tv_close.setOnClickListener(this);
        tv_jinbo.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        parentRL.setOnClickListener(this);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        // A null or empty id means no user was selected, so the entries that act on one user are
        // hidden.
        if (TextUtils.isEmpty(mUserId)){
           tv_setadmin.setVisibility(View.GONE);
           tv_switchchat.setVisibility(View.GONE);
           tv_kick.setVisibility(View.GONE);
           tv_jinbo.setVisibility(View.GONE);
           tv_close.setVisibility(View.GONE);
        }else {

            // The jinbo entry ends up hidden in both branches; only the close entry depends on
            // isRootUser.
            if (App.getApp().getUserInfo().isRootUser()) {
                tv_jinbo.setVisibility(View.GONE);
                tv_close.setVisibility(View.VISIBLE);
            } else {
                tv_jinbo.setVisibility(View.GONE);
                tv_close.setVisibility(View.GONE);
            }

            tv_setadmin.setVisibility(View.VISIBLE);
            tv_switchchat.setVisibility(View.VISIBLE);
            tv_kick.setVisibility(View.VISIBLE);


            // contains compares by equals, e.g. admins ["12", "34"] with user id "34" sets
            // mIsAdmin to true and shows GuanLi_txt_4. mIsAdmin is only set here and is later
            // passed to onSetAdmin, so the host can tell whether to grant the role or revoke it.
            if (mAdmins.contains(mUserId)) {
                mIsAdmin = true;
                tv_setadmin.setText(getResources().getString(R.string.GuanLi_txt_4));
            }else {
                mIsAdmin = false;
                tv_setadmin.setText(getResources().getString(R.string.GuanLi_txt_3));
            }

            // The label follows the room's current mode, so the same entry can toggle the ban in
            // either direction.
            if (mIsBan) {
                tv_switchchat.setText(getResources().getString(R.string.GuanLi_txt_6));
            } else {
                tv_switchchat.setText(getResources().getString(R.string.GuanLi_txt_5));
            }

            if (mIsJinbo) {
                tv_jinbo.setText(getResources().getString(R.string.GuanLi_txt_9));
            } else {
                tv_jinbo.setText(getResources().getString(R.string.GuanLi_txt_8));
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each action calls its callback first and onCancel second. The admin list and block list
        // entries pass null to onCancel because they do not concern the selected user; the others
        // pass mUserId. Tapping the background parentRL is treated the same as the cancel entry.
        switch (v.getId()) {
            case R.id.tv_setadmin://设置管理员/取消管理员
                if (listener != null) listener.onSetAdmin(mUserId, mIsAdmin);
                if (listener != null) listener.onCancel(mUserId);
                break;
            case R.id.tv_adminlist:
                if (listener != null) listener.onAdminList();
                if (listener != null) listener.onCancel(null);
                break;
            case R.id.tv_blocklist:
                if (listener != null) listener.onBlockList();
                if (listener != null) listener.onCancel(null);
                break;
            case R.id.tv_switchchat:// 禁言/解除禁言
                if (listener != null) listener.onSwitchChat(mUserId);
                if (listener != null) listener.onCancel(mUserId);
                break;
            case R.id.tv_kick://踢人
                if (listener != null) listener.onKick(mUserId);
                if (listener != null) listener.onCancel(mUserId);
                break;
            case R.id.tv_jinbo:    //禁播
                if (listener != null) listener.onJinbo();
                if (listener != null) listener.onCancel(mUserId);
                break;
            case R.id.tv_close:
                if (listener != null) listener.onClose();
                if (listener != null) listener.onCancel(mUserId);
                break;
            case R.id.tv_cancel://取消
            case R.id.parentRL:
                if (listener != null) listener.onCancel(mUserId);
                break;
        }
    }

    public void setListener(OnGuanLiListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host. onCancel is the host's signal to close the menu, and it is called
     * after every action.
     */
    public interface OnGuanLiListener {//上个界面监听回来
        void onSetAdmin(String userid, boolean isAdmin);

        void onAdminList();

        void onBlockList();

        void onSwitchChat(String userid);

        void onKick(String userid);

        void onJinbo();

        void onClose();

        void onCancel(String userId);
    }


}
