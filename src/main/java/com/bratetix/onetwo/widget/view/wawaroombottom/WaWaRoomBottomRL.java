/*
 * Hosts two tabs, a picture detail strip and a record list, and keeps only one of them visible at
 * a time. Tapping a tab label recolors both labels, slides the shared underline and swaps the two
 * children's visibility; the detail tab is shown on creation. refresh reloads both children, while
 * register and stopLoading pass the EventBus lifecycle through to them. The detail strip redraws
 * from an EventBus event, so register should precede refresh.
 */
package com.bratetix.onetwo.widget.view.wawaroombottom;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.widget.view.wawaroombottom.detail.WaWaRoomDetailRL;
import com.bratetix.onetwo.widget.view.wawaroombottom.record.RoomRecordListRL;

import lib.util.DisplayUtils;

public class WaWaRoomBottomRL extends RelativeLayout implements View.OnClickListener {
    private LinearLayout rootView;
    private TextView tv_detail;
    private TextView tv_success;
    private WaWaRoomDetailRL wawaRoomDetailRL;
    private RoomRecordListRL roomRecordListRL;
    private View underline;
    private int selectedColor;
    private int normalColor;

    public WaWaRoomBottomRL(Context context) {
        super(context);
        initViews();
    }

    public WaWaRoomBottomRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WaWaRoomBottomRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaWaRoomBottomRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        rootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wawaroombottom, this, false);
        addView(rootView);
        tv_detail = (TextView) rootView.findViewById(R.id.tv_detail);
        tv_success = (TextView) rootView.findViewById(R.id.tv_success);
        // Both children come from the inflated layout, which must declare these ids with these
        // view classes or the casts fail.
        wawaRoomDetailRL = (WaWaRoomDetailRL) rootView.findViewById(R.id.wawaRoomDetailRL);
        roomRecordListRL = (RoomRecordListRL) rootView.findViewById(R.id.roomRecordListRL);
        underline = rootView.findViewById(R.id.underline);

        tv_detail.setOnClickListener(this);
        tv_success.setOnClickListener(this);

        // Read once here and reused by both tab methods.
        selectedColor = getResources().getColor(R.color.wawaroom_top_txt_on);
        normalColor = getResources().getColor(R.color.wawaroom_top_txt_no);
        // Called last because it needs the labels, the underline and both children already found.
        showDetailTab();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_detail:
                showDetailTab();
                break;
            case R.id.tv_success:
                showRecordTab();
                break;
        }
    }

    /**
     * The room number goes only to the record list; the detail request does not take it.
     */
    public void refresh(String roomnumber) {
        wawaRoomDetailRL.loadDetail();
        roomRecordListRL.setRoomNumber(roomnumber);
        roomRecordListRL.refresh();
    }


    private void showRecordTab() {
        tv_success.setTextColor(selectedColor);
        tv_detail.setTextColor(normalColor);
        // Slides the underline by the offset DisplayUtils.getOffsetX gives for the two labels;
        // showDetailTab moves it back to 0.
        underline.animate().translationX(DisplayUtils.getOffsetX(tv_success, tv_detail));
        // INVISIBLE keeps the hidden child's space in the layout while switching tabs.
        roomRecordListRL.setVisibility(VISIBLE);
        wawaRoomDetailRL.setVisibility(INVISIBLE);
    }

    private void showDetailTab() {
        tv_success.setTextColor(normalColor);
        tv_detail.setTextColor(selectedColor);
        underline.animate().translationX(0);
        roomRecordListRL.setVisibility(INVISIBLE);
        wawaRoomDetailRL.setVisibility(VISIBLE);
    }

    public void register() {
        roomRecordListRL.register();
        wawaRoomDetailRL.register();
    }

    public void stopLoading() {
        // Undoes register. Only the record list is also destroyed.
        wawaRoomDetailRL.unregister();
        roomRecordListRL.unregister();
        roomRecordListRL.destroy();
    }
}
