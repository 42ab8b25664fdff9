/*
 * Full-screen host for KaiGuiZuFragment. The caller starts it through startFrom with a room
 * number, onGetIntent reads that number, and afterOnCreate builds a FragmentSwitcher on the
 * framelayout container and shows the fragment with the number in its arguments. The back icon
 * closes the activity.
 */
package com.bratetix.onetwo.module.room.guibin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.module.guizu.KaiGuiZuFragment;

public class KaiGuiZuActivity extends BaseActivity {

    private ImageView iv_back;
    private FragmentSwitcher mFragmentManager;
    private String mRoomNumber;

    public static void startFrom(Context context, String roomnumber) {
        Intent intent = new Intent(context, KaiGuiZuActivity.class);
        // The "roomnumber" key must match the key read in onGetIntent.
        intent.putExtra("roomnumber", roomnumber);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_kai_guizu);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The switcher must exist before showKaiGuiZuFragment calls show on it.
        mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);
        showKaiGuiZuFragment();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private KaiGuiZuFragment mKaiGuiZuFragment;

    private void showKaiGuiZuFragment() {
        // The fragment instance is created once and reused, but its arguments are replaced with a
        // fresh bundle holding the current room number on each call.
        if (mKaiGuiZuFragment == null) {
            mKaiGuiZuFragment = new KaiGuiZuFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mKaiGuiZuFragment.setArguments(bundle);
        mFragmentManager.show(mKaiGuiZuFragment);
    }

}
