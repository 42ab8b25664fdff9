/*
 * Base for popup windows that builds the PopupWindow on the first show, dismiss or getPopupWindow
 * call, from a content view, size and flag settings collected beforehand. createPopupWindow runs
 * in a fixed order: preInit, initLayout, initAttributes, inflate, beforeCreatePopup, then it
 * constructs the window and calls bindContentView, onPopupCreated, bindViews and onAfterCreate.
 * The size and touch fields are read only while building, so their setters take effect only before
 * the window exists or before createPopupWindow is called again.
 */
package com.bratetix.onetwo.application.abs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bratetix.onetwo.R;

import lib.util.DisplayUtils;

public abstract class AbsPopup {
    private PopupWindow popupWindow;
    private Context context;
    private View contentView;
    private int layoutId = -1;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean focusable = true;
    private boolean outsideTouchable = true;

    public AbsPopup(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void createPopupWindow() {
        preInit();
        initLayout();
        initAttributes();
        // A layout id replaces any view given through setContentView. Inflating with a null parent
        // ignores the layout root's own layout_ attributes, so the width and height fields decide
        // the size.
        if (layoutId != -1) {
            contentView = LayoutInflater.from(getContext()).inflate(layoutId, null);
        }

        // Last point to change focusable or outsideTouchable before they are passed to the
        // PopupWindow.
        beforeCreatePopup();
        popupWindow = new PopupWindow(contentView, width, height, focusable);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_transparent));

        // bindContentView gets the same view handed to the PopupWindow; it is null if initLayout
        // set neither a layout id nor a view.
        bindContentView(contentView);
        onPopupCreated();
        bindViews();
        onAfterCreate();
    }

    public PopupWindow getPopupWindow() {
        if (popupWindow == null) {
            createPopupWindow();
        }
        return popupWindow;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWidthPercent(float widthPercent) {
        // Example: 0.5 on a screen 1080 px wide gives 540 px, rounded down by the cast. The screen
        // size is read when this is called, not when the popup is shown.
        this.width = (int) (DisplayUtils.getDisplayMetrics(getContext()).widthPixels * widthPercent);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHeightPercent(float heightPercent) {
        this.height = (int) (DisplayUtils.getDisplayMetrics(getContext()).heightPixels * heightPercent);
    }

    public void setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setTouchable(boolean touchable) {
        // Example: touchable true with both flags off turns outside touch on; with either flag
        // already on, nothing changes; touchable false turns both off.
        if (touchable) {
            if (!focusable && !outsideTouchable) {//既不可聚焦也不可外部点击时，开启外部点击
                setOutsideTouchable(true);
            }
        } else {
            setOutsideTouchable(false);
            setFocusable(false);
        }
    }

    /**
     * 在这里可以设置 outsidetouchable 或者 focusable
     */
    public void beforeCreatePopup() {

    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    protected void preInit() {

    }

    protected void initAttributes() {

    }

    protected abstract void initLayout();

    protected abstract void bindContentView(View contentView);

    protected void onPopupCreated() {

    }

    protected abstract void bindViews();

    protected void onAfterCreate() {

    }

    public void showDropDown(View anchor) {
        if (popupWindow == null) {
            createPopupWindow();
        }
        popupWindow.showAsDropDown(anchor);
    }

    public void showDropDown(View anchor, int xoff, int yoff) {
        if (popupWindow == null) {
            createPopupWindow();
        }
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * This four-argument showAsDropDown needs API level 19 or higher; the lint check is
     * suppressed, so callers on older devices must not use it.
     */
    @SuppressLint("NewApi")
    public void showDropDownWithGravity(View anchor, int xoff, int yoff, int gravity) {
        if (popupWindow == null) {
            createPopupWindow();
        }
        popupWindow.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow == null) {
            createPopupWindow();
        }
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    /**
     * 取消展示在PopupWindow
     */
    public void dismiss() {
        // Calling dismiss before any show still builds the window first and runs every creation
        // hook.
        if (popupWindow == null) {
            createPopupWindow();
        }
        popupWindow.dismiss();
    }

    /**
     * The context must be an AbsActivity; otherwise the exception is swallowed without logging and
     * no toast appears.
     */
    public void showToastShort(final String msg) {
        try {
            ((AbsActivity) getContext()).showToastShort(msg);

        } catch (Exception e) {
        }

    }

    public void showToastLong(final String msg) {
        try {
            ((AbsActivity) getContext()).showToastLong(msg);

        } catch (Exception e) {
        }

    }
}
