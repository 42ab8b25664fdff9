/*
 * Shows the current user's person_verify status as two images and closes on the back button.
 * BaseActivity's hooks drive it: onFindView binds the three image views, which afterOnCreate and
 * onSetListener then use, so the views must be found before either of those runs.
 */
package com.bratetix.onetwo.module.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;

public class IdentingActivity extends BaseActivity {
    private ImageView iv_back;
    private ImageView iv_ing;
    private ImageView iv_ok;

    /**
     * A passed intent keeps its extras and only has its target class replaced; null builds a bare
     * intent instead.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, IdentingActivity.class);
        } else {
            intent.setClass(context, IdentingActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_identing);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Only "2" and "3" change the images; any other value, including null, leaves the images
        // set by the layout.
        String status = App.getApp().getUserInfo().person_verify;
        if ("2".equals(status)) {
            iv_ing.setImageResource(R.drawable.iden_ing);
            iv_ok.setImageResource(R.drawable.iden_fail);
        } else if ("3".equals(status)) {
            iv_ing.setImageResource(R.drawable.iden_pass);
            iv_ok.setImageResource(R.drawable.iden_pass);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // iv_ing and iv_ok are read in afterOnCreate, so they must be bound here first.
        iv_back = findViewById(R.id.iv_back);
        iv_ing = findViewById(R.id.iv_ing);
        iv_ok = findViewById(R.id.iv_ok);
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
}
