/*
 * Shows a confirmation for sending one gift: its icon, its price followed by the app's balance
 * name, a close button and an OK button. Callers pass the gift through bindGift, either before or
 * after the dialog is created. The text and image are applied at once if the views exist, or later
 * by onAfterCreate. The window and its children are scaled from a 225-unit design width so the
 * layout keeps its proportions on any screen. OK reports the gift id to the GiftSendListener and
 * dismisses the dialog, while close only dismisses it.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.ImageLoader;
import lib.util.DisplayUtils;

public class GiftDialog extends BaseDialog {

    private View closeView;
    private ImageView okView;
    private ImageView giftView;
    private TextView priceView;
    /**
     * Values held from bindGift so they can be applied once the views are bound.
     */
    private String amountText;
    private String iconUrl;
    private String giftId;
    private GiftSendListener sendListener;

    public GiftDialog(@NonNull Context context) {
        super(context);
    }

    public GiftDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected GiftDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_gift);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Relies on bindViews having already run, and shows whatever bindGift stored; if bindGift
        // has not been called yet, these fields are still null.
        ImageLoader.loadSource(getActivity(), giftView, ApiEndpoints.resolveImageUrl(iconUrl));
        priceView.setText("" + amountText + App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        closeView = findViewById(R.id.iv_close);
        okView = findViewById(R.id.iv_ok);
        giftView = findViewById(R.id.iv_gift);
        priceView = findViewById(R.id.tv_price);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        // The window is 70% of the screen width, and its height is that width divided by 0.7373,
        // given to applyLayout as a fraction of the content height. On a 1080 px screen that is
        // 756 px by about 1025 px.
        float width = DisplayUtils.getDisplayMetrics(getContext()).widthPixels * 0.7f;
        applyLayout(0.7f, width / 0.7373f / DisplayUtils.getContentHeight(getContext()), Gravity.CENTER);

        // Scale factor from the 225-unit design width. At 756 px it is 3.36, making the close
        // button 100 px, OK 504 by 110 px, the gift 201 px and the price text 40.32 px.
        float per = width / 225f;
        closeView.getLayoutParams().width = (int) (30f * per);
        closeView.getLayoutParams().height = (int) (30f * per);
        okView.getLayoutParams().width = (int) (150f * per);
        okView.getLayoutParams().height = (int) (33f * per);
        giftView.getLayoutParams().width = (int) (60f * per);
        giftView.getLayoutParams().height = (int) (60f * per);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * per);

    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        closeView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Neither case calls the base onClick; each one ends by dismissing the dialog.
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_ok:
                if (sendListener != null) {
                    sendListener.onSend(giftId);
                }
                dismiss();
                break;
        }
    }

    public void bindGift(String giftId, String icon, String amount) {
        this.amountText = amount;
        this.iconUrl = icon;
        this.giftId = giftId;
        // giftView is null until bindViews runs; in that case the values are only stored, and
        // onAfterCreate shows them.
        if (this.giftView != null) {
            ImageLoader.loadSource(getActivity(), giftView, ApiEndpoints.resolveImageUrl(iconUrl));
            priceView.setText("" + amountText + App.getApp().getAppConfig().balance_name);
        }
    }

    public void setSendListener(GiftSendListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * A class with a no-op onSend rather than an interface, so callers override only the method
     * they need.
     */
    public static class GiftSendListener {
        public void onSend(String giftId) {

        }
    }
}
