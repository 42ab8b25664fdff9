/*
 * Pop-up offering two choices, send and receive, that reports the chosen one to a SelectListener
 * as a type constant plus a title string loaded from resources. The AbsPopup hooks divide the
 * setup: initAttributes loads the titles, bindContentView finds the two text views, and
 * onAfterCreate wires their clicks. onAfterCreate therefore depends on bindContentView having run
 * first.
 */
package com.bratetix.onetwo.module.rank;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.abs.AbsPopup;

public class SendReceivePopup extends AbsPopup implements View.OnClickListener {
    /**
     * Values passed as type to SelectListener.onSelect, alongside sendTitle or receiveTitle
     * respectively.
     */
    public static final int SEND_TYPE = 0;
    public static final int RECEIVE_TYPE = 1;

    private TextView tvSend;
    private TextView tvReceive;
    private SelectListener listener;
    private String sendTitle;
    private String receiveTitle;

    public SendReceivePopup(Context context) {
        super(context);
    }

    @Override
    public void beforeCreatePopup() {
        setWidthPercent(1f);
    }

    @Override
    protected void initLayout() {
        setLayoutId(R.layout.pop_sendreceive);
    }

    @Override
    protected void onPopupCreated() {

    }

    @Override
    protected void onAfterCreate() {
        tvSend.setOnClickListener(this);
        tvReceive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                if (listener != null) {
                    listener.onSelect(SEND_TYPE, sendTitle);
                }
                break;
            case R.id.tv_receive:
                if (listener != null) {
                    listener.onSelect(RECEIVE_TYPE, receiveTitle);
                }
                break;
        }
        dismiss();
    }

    @Override
    protected void initAttributes() {
        sendTitle = getContext().getResources().getString(R.string.Rank_txt_1);
        receiveTitle = getContext().getResources().getString(R.string.Rank_txt_2);
    }


    @Override
    protected void bindContentView(View contentView) {
        tvSend = (TextView) contentView.findViewById(R.id.tv_send);
        tvReceive = (TextView) contentView.findViewById(R.id.tv_receive);
    }

    @Override
    protected void bindViews() {

    }

    /**
     * Passing null turns selection reporting off; clicks then only dismiss.
     */
    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    public interface SelectListener {
        void onSelect(int type, String title);
    }

}
