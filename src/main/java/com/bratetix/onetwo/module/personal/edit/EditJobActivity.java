/*
 * Lets the user edit the job text, filled in first from the current user info, and returns it as
 * the "job" extra with RESULT_OK. EditInfoActivity reads that result under request code 9 and
 * saves it. Back closes the screen without a result.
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

public class EditJobActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_submit;

    private EditText et_what;

    /**
     * Both overloads start this screen with request code 9, which EditInfoActivity maps to the job
     * field; the Fragment overload delivers the result to that fragment.
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditJobActivity.class);
        } else {
            intent.setClass(context, EditJobActivity.class);
        }
        context.startActivityForResult(intent, 9);
    }

    public static void startFromResult(Fragment context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context.getActivity(), EditJobActivity.class);
        } else {
            intent.setClass(context.getActivity(), EditJobActivity.class);
        }
        context.startActivityForResult(intent, 9);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editjob);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The field is filled in only when a job is already set.
        if (!TextUtils.isEmpty(App.getApp().getUserInfo().job)) {
            et_what.setText(App.getApp().getUserInfo().job);
        }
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
        }
    }

    /**
     * Any text is returned, even an empty string; because that is not null, the caller still sends
     * it. The keyboard is hidden before the screen closes.
     */
    private void submit() {
        hideSoftInput(et_what);
        String job = et_what.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("job", job);
        setResult(RESULT_OK, intent);
        finish();
    }
}
