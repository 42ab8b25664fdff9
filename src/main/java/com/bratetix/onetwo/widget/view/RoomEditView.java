/*
 * Chat input bar for a room: an edit row that follows the soft keyboard, plus a type picker that
 * switches among four send modes (pub, danmu, laba, skip). A global-layout listener compares the
 * window's visible frame with the screen height to decide whether the keyboard is up. It then
 * shows or hides the edit row and tells the RoomEditListener. The send button routes the text to
 * the listener method that matches msgMode, then closes the keyboard. Callers set the listener and
 * open or close input with requestInputFocus and closeInput.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;

import lib.util.DisplayUtils;
import lib.util.KeyboardUtils;

//mode
//0 : 公聊
//1 : 弹幕
//2 : 喇叭
public class RoomEditView extends RelativeLayout implements View.OnClickListener,
        View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * msgMode holds one of these four values, and the send branch of onClick maps each value to
     * one listener method; modeSkip is picked through tv_skip.
     */
    private final int modePub = 0;
    private final int modeDanmu = 1;
    private final int modeLaba = 2;
    private final int modeSkip = 3;
    /**
     * Starts in public mode, the only mode that shows no hint and keeps already typed text when it
     * is picked.
     */
    private int msgMode = modePub;
    private RoomEditListener listener;

    private View inputView;
    private LinearLayout editLayout;
    private TextView msgTypeView;
    private EditText contentEdit;
    private TextView sendView;

    private LinearLayout typeLayout;
    private TextView pubView;
    private TextView danmuView;
    private TextView labaView;
    private TextView skipView;

    private String pubText;
    private String danmuText;
    private String labaText;
    private String skipText;

    private String skipHint;
    private String labaHint;
    private String danmuHint;

    /**
     * Reused on every global layout pass to receive the window's visible frame, so no Rect is
     * allocated per callback.
     */
    private Rect visibleFrame = new Rect();
    /**
     * Starting as true makes the first layout pass with no keyboard run hideEditor and call
     * onKeyboardHidden once; after that, only a real keyboard change flips it.
     */
    private boolean panelVisible = true;

    public RoomEditView(Context context) {
        super(context);
        initViews();
    }

    public RoomEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RoomEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * All constructors call this, so every view reference below is set before any listener or
     * public method can use it.
     */
    private void initViews() {
        pubText = getResources().getString(R.string.ROOM_txt_7);
        danmuText = getResources().getString(R.string.ROOM_txt_8);
        labaText = getResources().getString(R.string.ROOM_txt_9);
        skipText = getResources().getString(R.string.ROOM_txt_10);

        // Each hint is label + price + balance name, e.g. label "A", price "10", name "coins"
        // gives "A10coins"; skip and laba both use announce_price, and danmu uses flymsg_price.
        // The config is read once here, so later config changes don't reach the hints.
        skipHint = skipText + App.getApp().getAppConfig().announce_price + App.getApp().getAppConfig().balance_name;
        labaHint = labaText + App.getApp().getAppConfig().announce_price + App.getApp().getAppConfig().balance_name;
        danmuHint = danmuText + App.getApp().getAppConfig().flymsg_price + App.getApp().getAppConfig().balance_name;

        // Inflated without attaching and then added, so the layout's own root params are used
        // inside this RelativeLayout.
        inputView = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_edit, this, false);
        this.addView(inputView);

        editLayout = (LinearLayout) inputView.findViewById(R.id.editLL);
        msgTypeView = (TextView) inputView.findViewById(R.id.tv_msgtype);
        contentEdit = (EditText) inputView.findViewById(R.id.et_content);
        sendView = (TextView) inputView.findViewById(R.id.tv_send);

        typeLayout = (LinearLayout) inputView.findViewById(R.id.typeLL);
        pubView = (TextView) inputView.findViewById(R.id.tv_pub);
        danmuView = (TextView) inputView.findViewById(R.id.tv_danmu);
        labaView = (TextView) inputView.findViewById(R.id.tv_laba);
        skipView = (TextView) inputView.findViewById(R.id.tv_skip);
        // The picker stays hidden until tv_msgtype toggles it.
        typeLayout.setVisibility(View.INVISIBLE);
        pubView.setOnClickListener(this);
        danmuView.setOnClickListener(this);
        labaView.setOnClickListener(this);
        skipView.setOnClickListener(this);
        msgTypeView.setOnClickListener(this);
        sendView.setOnClickListener(this);

        inputView.addOnLayoutChangeListener(this);
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Sets the edit row's bottom margin to twice the content height, a value larger than any
        // keyboard gap; onGlobalLayout replaces it with the measured keyboard height when the
        // keyboard appears.
        int height = DisplayUtils.getContentHeight(getContext());
        setEditLLBottom(height * 2);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Empty text sends nothing but still closes the keyboard; non-empty text is cleared
            // after the send attempt, even when no listener is set.
            case R.id.tv_send:
                typeLayout.setVisibility(View.INVISIBLE);
                String s = contentEdit.getText().toString();
                if (!TextUtils.isEmpty(s)) {
                    if (listener != null) {
                        if (msgMode == modePub) {
                            listener.sendPublic(s);
                        } else if (msgMode == modeDanmu) {
                            listener.sendDanmu(s);
                        } else if (msgMode == modeLaba) {
                            listener.sendLaba(s);
                        } else if (msgMode == modeSkip) {
                            listener.sendSkip(s);
                        }
                    }
                    contentEdit.setText("");
                }
                closeInput();
                break;
            // Picking skip, danmu or laba discards the typed text and shows that mode's price
            // hint, while pub keeps the text and clears the hint.
            case R.id.tv_skip:
                typeLayout.setVisibility(View.INVISIBLE);
                msgMode = modeSkip;
                contentEdit.setHint(skipHint);
                contentEdit.setText("");
                msgTypeView.setText(skipText);
                break;
            case R.id.tv_msgtype:
                if (typeLayout.getVisibility() == View.VISIBLE) {
                    typeLayout.setVisibility(View.INVISIBLE);
                } else {
                    typeLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_pub:
                typeLayout.setVisibility(View.INVISIBLE);
                msgMode = modePub;
                contentEdit.setHint("");
                msgTypeView.setText(pubText);
                break;
            case R.id.tv_danmu:
                typeLayout.setVisibility(View.INVISIBLE);
                msgMode = modeDanmu;
                contentEdit.setHint(danmuHint);
                contentEdit.setText("");
                msgTypeView.setText(danmuText);
                break;
            case R.id.tv_laba:
                typeLayout.setVisibility(View.INVISIBLE);
                msgMode = modeLaba;
                contentEdit.setHint(labaHint);
                contentEdit.setText("");
                msgTypeView.setText(labaText);
                break;
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // deltaH is the growth of the inflated view's bottom, e.g. oldBottom 900 and bottom 1200
        // give 300; only hideEditor runs on this path, so the listener is not notified here.
        int deltaH = bottom - oldBottom;
        if (deltaH > 0) { //键盘被关闭了
            hideEditor();
        }
    }

    public void setText(String s) {
        if (contentEdit != null) {
            contentEdit.setText(s);
        }
    }


    /**
     * Gets the text for the chosen mode and keyboard changes; onKeyboardShown receives the
     * keyboard height in pixels as measured in onGlobalLayout.
     */
    public interface RoomEditListener {
        void sendPublic(String msg);

        void sendDanmu(String msg);

        void sendLaba(String msg);

        void sendSkip(String msg);

        void onKeyboardShown(int height);

        void onKeyboardHidden();
    }

    /**
     * Inside this RelativeLayout subclass, LayoutParams is RelativeLayout.LayoutParams, so editLL
     * must sit directly in a RelativeLayout for the cast to hold.
     */
    private void setEditLLBottom(int margin) {
        LayoutParams params = (LayoutParams) editLayout.getLayoutParams();
        params.bottomMargin = margin;
        editLayout.setLayoutParams(params);
    }

    @Override
    public void onGlobalLayout() {
        this.getWindowVisibleDisplayFrame(visibleFrame);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
        // The gap between screen height and visible bottom; e.g. 1920 - 1100 = 820, which exceeds
        // 1920 / 5 = 384 and counts as a keyboard, while smaller gaps count as no keyboard.
        int panelHeight = dm.heightPixels - visibleFrame.bottom;

        if (Math.abs(panelHeight) > (dm.heightPixels / 5)) { //键盘显示了
            // The panelVisible check makes each show or hide fire once, since layout passes repeat
            // while the keyboard stays in one state.
            if (!panelVisible) {
                setEditLLBottom(panelHeight);

                showEditor();

                if (listener != null) {
                    listener.onKeyboardShown(panelHeight);
                }
            }
        } else {
            if (panelVisible) {
                hideEditor();
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
            }
        }
    }

    public void setListener(RoomEditListener listener) {
        this.listener = listener;
    }

    public boolean isPanelVisible() {
        return panelVisible;
    }

    private void hideEditor() {
        editLayout.setVisibility(INVISIBLE);
        typeLayout.setVisibility(INVISIBLE);
        panelVisible = false;
    }

    private void showEditor() {
        editLayout.setVisibility(VISIBLE);
        // Puts the caret at the end of any kept text.
        contentEdit.setSelection(contentEdit.getText().toString().length());
        panelVisible = true;
    }

    /**
     * Focus comes first so the soft keyboard opens for this edit field.
     */
    public void requestInputFocus() {
        contentEdit.requestFocus();
        KeyboardUtils.showSoftInput(contentEdit);
    }

    /**
     * Hiding the keyboard triggers a layout pass in which onGlobalLayout hides the edit row and
     * notifies the listener.
     */
    public void closeInput() {
        KeyboardUtils.hideSoftInput(contentEdit);
        contentEdit.clearFocus();
    }
}
