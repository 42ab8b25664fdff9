/*
 * Shows a fixed table of fifteen banks in a vertical list and hands the tapped one back to the
 * activity that started it. startFromResult launches it; afterOnCreate wraps the table in a
 * BankAdapter, and a row click there sets the result and closes the screen. The back button only
 * calls finish, without setting a result.
 */
package com.bratetix.onetwo.module.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import lib.recyclerview.LinearLayoutManager;

/**
 * Lists the banks a payee account can be held at and returns the tapped one to the caller as a
 * result with RESULT_OK, putting the bank code under "code" and its name under "name".
 */
public class BankChooseActivity extends BaseActivity {
    /**
     * Code sent as banktype, and the name shown.
     */
    private static final String[][] BANKS = {
            {"ICBC", "中国工商银行"},
            {"ABC", "中国农业银行"},
            {"BOC", "中国银行"},
            {"CCB", "中国建设银行"},
            {"BOCOM", "交通银行"},
            {"PSBC", "中国邮政储蓄银行"},
            {"CMB", "招商银行"},
            {"CITIC", "中信银行"},
            {"CEB", "中国光大银行"},
            {"CMBC", "中国民生银行"},
            {"SPDB", "浦发银行"},
            {"CIB", "兴业银行"},
            {"HXB", "华夏银行"},
            {"GDB", "广发银行"},
            {"PAB", "平安银行"}
    };

    private ImageView iv_back;
    private MyRecyclerView rv_banks;

    /**
     * Any extras in the caller's intent are kept and only the target class is replaced. The caller
     * gets the result under request code 15.
     */
    public static void startFromResult(Activity activity, Intent intent) {
        // A null intent gets a fresh one; otherwise the caller's own Intent object is retargeted,
        // so the change is visible to the caller too.
        if (intent == null) {
            intent = new Intent(activity, BankChooseActivity.class);
        } else {
            intent.setClass(activity, BankChooseActivity.class);
        }
        activity.startActivityForResult(intent, 15);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bankchoose);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        rv_banks = findViewById(R.id.rv_banks);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        rv_banks.setLayoutManager(new LinearLayoutManager(this));
        // Rows keep the table's order, ICBC first. The ArrayList copies only the outer list, so
        // each row is the same String[] object as in BANKS.
        rv_banks.setAdapter(new BankAdapter(this, new ArrayList<>(Arrays.asList(BANKS))));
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

    private class BankAdapter extends BaseAdapter<String[], BankViewHolder> {

        public BankAdapter(Context context, ArrayList<String[]> banks) {
            super(context, banks);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // attachToRoot is false so that the RecyclerView, not this call, adds the row to
            // parent.
            return LayoutInflater.from(getContext()).inflate(R.layout.item_bank_list, parent, false);
        }

        @Override
        protected BankViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new BankViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(BankViewHolder holder, int position) {
            final String[] bank = getItem(position);
            holder.bankText.setText(bank[1]);
            // A new listener is set on every bind, so a recycled row returns the bank it now
            // shows, not the one it was first bound to.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("code", bank[0]);
                    intent.putExtra("name", bank[1]);
                    // setResult has to run before finish for the caller to receive it; the result
                    // Intent names no component and carries only the two extras.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Holds the row's single text view, looked up once when the holder is created rather than on
     * every bind.
     */
    private class BankViewHolder extends RecyclerView.ViewHolder {
        public TextView bankText;

        public BankViewHolder(View itemView) {
            super(itemView);
            bankText = itemView.findViewById(R.id.tv_bank);
        }
    }
}
