/*
 * Edits the profile summary and hands it back to the caller. The field is prefilled from the
 * stored summary when there is one, and submit returns the text in the summary extra with
 * RESULT_OK without saving it. The back icon closes the screen without a result.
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

public class EditSummaryActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;

    /**
     * Request code 8 marks this result in the caller's onActivityResult; the Fragment overload
     * sends it to the fragment, and a passed intent keeps its extras.
     */
    public static void startFromResult(Activity activity, Intent intent) {
        if (intent == null) {
            intent = new Intent(activity, EditSummaryActivity.class);
        } else {
            intent.setClass(activity, EditSummaryActivity.class);
        }
        activity.startActivityForResult(intent, 8);
    }

    public static void startFromResult(Fragment fragment, Intent intent) {
        if (intent == null) {
            intent = new Intent(fragment.getActivity(), EditSummaryActivity.class);
        } else {
            intent.setClass(fragment.getActivity(), EditSummaryActivity.class);
        }
        fragment.startActivityForResult(intent, 8);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editsummary);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Prefills only when a summary is stored, leaving the field as laid out otherwise.
        if (!TextUtils.isEmpty(App.getApp().getUserInfo().summary)) {
            et_what.setText(App.getApp().getUserInfo().summary);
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
            default:
                break;
        }
    }

    /**
     * No empty check here, unlike the nickname screen: clearing the field returns an empty string,
     * so the caller can store a blank summary.
     */
    private void submit() {
        hideSoftInput(et_what);
        String what = et_what.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("summary", what);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
