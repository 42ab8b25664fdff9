/*
 * Builds a form for sending a red packet (count, total, message and a service toggle) and hands
 * the values to a HongBaoListener. Views are bound in onFindView, filled from the app's user info
 * and config in onInitViews, and wired in onSetListener. The count field clamps itself to 1..500
 * as the user types. Confirm checks the fields, enforces a minimum total of 10 and calls onSend. A
 * completed confirm and a recharge tap both end by running the back button's handler, so the host
 * decides through onBack how the form closes.
 */
package com.bratetix.onetwo.widget.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;

public class FaHongBaoFragment extends BaseFragment {

    private LinearLayout parentLL;
    private TextView tv_mintip;
    private TextView tv_totalunit;
    private TextView tv_current;
    private TextView tv_servicetip;
    private ImageView iv_back;
    private TextView tv_confirm;

    private LinearLayout serviceLL;
    private LinearLayout chargeLL;

    private TextView tv_yue;

    /**
     * Receives back and send events. Each use is guarded by a null check, so with no listener set,
     * back and confirm do nothing beyond closing themselves.
     */
    private HongBaoListener listener;

    private EditText et_msg;
    private EditText et_total;
    private EditText et_count;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_fahongbao);
    }

    @Override
    protected void afterOnCreate(Bundle arguments) {

    }

    @Override
    protected void onFindView(Bundle arguments) {
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        tv_mintip = (TextView) findViewById(R.id.tv_mintip);
        tv_totalunit = (TextView) findViewById(R.id.tv_totalunit);
        tv_current = (TextView) findViewById(R.id.tv_current);
        tv_servicetip = (TextView) findViewById(R.id.tv_servicetip);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);

        tv_yue = (TextView) findViewById(R.id.tv_yue);
        serviceLL = (LinearLayout) findViewById(R.id.serviceLL);
        chargeLL = (LinearLayout) findViewById(R.id.chargeLL);
        et_msg = (EditText) findViewById(R.id.et_msg);
        et_total = (EditText) findViewById(R.id.et_total);
        et_count = (EditText) findViewById(R.id.et_count);

    }

    @Override
    protected void onInitViews(Bundle arguments) {
        super.onInitViews(arguments);
        tv_yue.setText(App.getApp().getUserInfo().balance);
        // The literal 10 is the same minimum the confirm handler enforces on the total, and that
        // handler toasts this text when the total is too small.
        tv_mintip.setText(getResources().getString(R.string.HongBao_txt_13) + "10" + App.getApp().getAppConfig().balance_name);
        tv_totalunit.setText(App.getApp().getAppConfig().balance_name);
        tv_current.setText(getResources().getString(R.string.HongBao_txt_17) + App.getApp().getAppConfig().balance_name);
        // Shows the price from quanfu_hongbao_price, in the balance unit, between parentheses.
        tv_servicetip.setText("(" + getResources().getString(R.string.HongBao_txt_11) + App.getApp().getAppConfig().quanfu_hongbao_price + App.getApp().getAppConfig().balance_name + getResources().getString(R.string.HongBao_txt_12) + ")");
    }

    @Override
    protected void onSetListener(Bundle arguments) {
        super.onSetListener(arguments);
        iv_back.setOnClickListener(this);
        parentLL.setOnClickListener(this);
        serviceLL.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        chargeLL.setOnClickListener(this);

        et_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clamps the typed count into 1..500: 0 or -3 becomes 1, and 800 becomes 500.
                // setText fires this watcher again, but the new value is then in range, so it
                // stops. Text that is not an int, including empty, throws inside the try and is
                // left as typed.
                String count = et_count.getText().toString();
                try {
                    int in_count = Integer.parseInt(count);
                    if (in_count <= 0) {
                        et_count.setText("1");
                    } else if (in_count > 500) {
                        et_count.setText("500");
                    }

                } catch (Exception e) {
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBack();
                }
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    String count = et_count.getText().toString();
                    String total = et_total.getText().toString();
                    String msg = et_msg.getText().toString();
                    // serviceLL's selected state, flipped in the serviceLL case below, is passed
                    // to onSend as isGlobal.
                    boolean serviceSelected = serviceLL.isSelected();
                    // An empty count or total shows a toast and breaks out before onSend and
                    // before the back call, so the form stays open.
                    if (TextUtils.isEmpty(count) || TextUtils.isEmpty(total)) {
                        showToastShort(getResources().getString(R.string.HongBao_tip_1));
                        break;
                    } else {
                        try {
                            // A total below 10, such as 5, is rewritten to 10 in the field and the
                            // mintip text is toasted; the user must confirm again. A total that
                            // does not parse as a long skips this check and reaches onSend as
                            // typed.
                            long long_total = Long.parseLong(total);
                            if (long_total < 10) {
                                total = "10";
                                et_total.setText("10");
                                showToastShort(tv_mintip.getText().toString());
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // An empty message falls back to the field's hint text.
                    if (TextUtils.isEmpty(msg)) {
                        msg = et_msg.getHint().toString();
                    }
                    listener.onSend(count, total, serviceSelected, msg);

                }
                // Runs the iv_back case above, so a finished send closes the form through
                // listener.onBack.
                iv_back.callOnClick();
                break;
            case R.id.chargeLL:
                // Opens the balance screen with no extras, then closes this form the same way as
                // confirm.
                MyBalanceActivity.startFrom(getContext(), null);
                iv_back.callOnClick();
                break;
            case R.id.serviceLL:
                serviceLL.setSelected(!serviceLL.isSelected());
                break;
        }

    }

    /**
     * Refreshes the balance text from the current user info. The null check keeps this harmless if
     * it is called before onFindView has bound tv_yue.
     */
    public void notifyBalance() {
        if (tv_yue != null) {
            tv_yue.setText(App.getApp().getUserInfo().balance);
        }
    }

    public void setListener(HongBaoListener listener) {
        this.listener = listener;
    }

    public interface HongBaoListener {
        public void onBack();

        public void onSend(String count, String total, boolean isGlobal, String msg);
    }
}
