/*
 * Edits the nickname without saving it. The field starts with the stored nickname, and submit
 * returns the text to the caller in the nickname extra with RESULT_OK, leaving the caller to store
 * it. Empty text shows a toast and keeps the screen open, and the back icon closes it without
 * setting a result.
 */
package com.bratetix.onetwo.module.personal.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;

public class EditNickActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;

    /**
     * Both launchers use request code 7; the Fragment form routes the answer to the fragment's
     * onActivityResult, and a passed intent keeps its extras.
     */
    public static void startFromResult(Activity activity, Intent intent) {
        if (intent == null) {
            intent = new Intent(activity, EditNickActivity.class);
        } else {
            intent.setClass(activity, EditNickActivity.class);
        }
        activity.startActivityForResult(intent, 7);
    }

    public static void startFromResult(Fragment fragment, Intent intent) {
        if (intent == null) {
            intent = new Intent(fragment.getActivity(), EditNickActivity.class);
        } else {
            intent.setClass(fragment.getActivity(), EditNickActivity.class);
        }
        fragment.startActivityForResult(intent, 7);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editnick);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        et_what.setText(App.getApp().getUserInfo().nickname);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_what = (EditText) findViewById(R.id.et_what);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        hideSoftInput(et_what);
        String what = et_what.getText().toString();
        // Only a zero-length string is rejected; whitespace-only text passes, since
        // TextUtils.isEmpty does not trim.
        if (TextUtils.isEmpty(what)) {
            showToastShort(getResources().getString(R.string.Edit_tip_1));
        } else {
            Intent intent = new Intent();
            intent.putExtra("nickname", what);
            // Callers read the new name from the nickname extra of this result.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
