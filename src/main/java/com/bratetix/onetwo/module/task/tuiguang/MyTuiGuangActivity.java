/*
 * Shows the current user's userid from App's cached UserInfo in tv_code and offers sharing. The
 * share icon builds an intent holding only extras and passes it to ShareActivity.startFrom. Those
 * extras are mode 3, the nickname, and the avatar resolved through ApiEndpoints.resolveImageUrl as
 * sharepic. The back icon finishes directly, with no check.
 */
package com.bratetix.onetwo.module.task.tuiguang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.widget.activity.ShareActivity;

public class MyTuiGuangActivity extends BaseActivity {


    private ImageView iv_back;
    private TextView tv_code;
    private ImageView iv_share;



    /**
     * Same launch pattern as EditRecommendActivity: a given intent keeps its extras and is
     * retargeted here, while null gets a new explicit one.
     */
    public static void startFrom(Context context,Intent intent) {
        if(intent == null){
            intent = new Intent(context, MyTuiGuangActivity.class);
        }
        else{
            intent.setClass(context, MyTuiGuangActivity.class);
        }
        context.startActivity(intent);
    }



    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawatuiguang);
    }


    /**
     * onCreate and onDestroy only call super; setup runs in the BaseActivity hooks below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // Needs tv_code bound by onFindView before this runs.
        tv_code.setText(App.getApp().getUserInfo().userid);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_code = (TextView) findViewById(R.id.tv_code);
        iv_share = (ImageView) findViewById(R.id.iv_share);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's onClick runs first, before this id dispatch.
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                showShareDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showShareDialog() {

        Intent intent=new Intent();
        intent.putExtra("mode", 3);

        String nickname=App.getApp().getUserInfo().nickname;
        intent.putExtra("nickname",nickname);
        String avatar=App.getApp().getUserInfo().avatar;

        intent.putExtra("sharepic",ApiEndpoints.resolveImageUrl(avatar));
        ShareActivity.startFrom(this,intent);


    }


}
