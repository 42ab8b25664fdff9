/*
 * A bottom bar of room icons inflated from one layout. Each icon's click is routed by view id to
 * the matching RoomIconListener method, and height changes of the inflated panel go to the same
 * listener. Callers can show either the gift or the game icon, hide most icons, toggle the unread
 * badge and the arrow direction, and slide the panel with direct or animated translations. Clicks
 * and height changes are dropped while no listener is set.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;

public class RoomBottomIconView extends RelativeLayout implements View.OnClickListener, View.OnLayoutChangeListener {

    /**
     * The inflated panel. All show, hide and translate calls act on it rather than on this layout.
     */
    private View rootView;
    private ImageView editIcon;
    private ImageView wanIcon;
    private ImageView arrowIcon;
    private ImageView giftIcon;
    private ImageView gameIcon;
    private RelativeLayout privateLayout;
    private TextView unreadText;
    private ImageView shareIcon;
    private ImageView moreIcon;

    private RoomIconListener listener;

    /**
     * Track which of the two exclusive icons showGift or showGame last made visible; both start
     * false.
     */
    private boolean giftShown;
    private boolean gameShown;

    public RoomBottomIconView(Context context) {
        super(context);
        initViews();
    }

    public RoomBottomIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RoomBottomIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomBottomIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflated with this as parent so the root's layout params are honoured, then added by
        // hand.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_bottomicon_anchor, this, false);
        addView(rootView);
        editIcon = (ImageView) rootView.findViewById(R.id.iv_edit);
        wanIcon = (ImageView) rootView.findViewById(R.id.iv_wan);
        arrowIcon = (ImageView) rootView.findViewById(R.id.iv_arrow);
        giftIcon = (ImageView) rootView.findViewById(R.id.iv_gift);
        gameIcon = (ImageView) rootView.findViewById(R.id.iv_game);
        privateLayout = (RelativeLayout) rootView.findViewById(R.id.privateRL);
        unreadText = (TextView) rootView.findViewById(R.id.tv_unread);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share);
        moreIcon = (ImageView) rootView.findViewById(R.id.iv_more);

        editIcon.setOnClickListener(this);
        wanIcon.setOnClickListener(this);
        arrowIcon.setOnClickListener(this);
        giftIcon.setOnClickListener(this);
        gameIcon.setOnClickListener(this);
        privateLayout.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        // Listens on the panel, not on this layout, so onLayoutChange sees the panel's own height.
        rootView.addOnLayoutChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Only the eight views given this as click listener in initViews reach here, and each
            // id maps to exactly one listener method.
            switch (v.getId()) {
                case R.id.iv_edit:
                    listener.onEdit();
                    break;
                case R.id.iv_wan:
                    listener.onWanClick();
                    break;
                case R.id.iv_arrow:
                    listener.onArrowClick();
                    break;
                case R.id.iv_gift:
                    listener.onGiftClick();
                    break;
                case R.id.iv_game:
                    listener.onGameClick();
                    break;
                case R.id.privateRL:
                    listener.onPrivateClick();
                    break;
                case R.id.iv_share:
                    listener.onShareClick();
                    break;
                case R.id.iv_more:
                    listener.onMoreClick();
                    break;
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int height = bottom - top;
        // Only a new height is told: the listener moves the message list, which lays this out again.
        if (listener != null && height != oldBottom - oldTop) {
            listener.onHeightChanged(height);
        }
    }

    public void setUnreadVisible(boolean visible) {
        if (visible) {
            unreadText.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout while it is hidden.
            unreadText.setVisibility(INVISIBLE);
        }
    }

    public void setArrowUp(boolean isUp) {
        if (isUp) {
            arrowIcon.setImageResource(R.drawable.room_arrow_up);
        } else {
            arrowIcon.setImageResource(R.drawable.room_arrow_down);
        }
    }

    public boolean isGiftShown() {
        return giftShown;
    }

    public boolean isGameShown() {

        return gameShown;
    }

    public void showGift() {
        giftIcon.setVisibility(VISIBLE);
        gameIcon.setVisibility(GONE);
        giftShown = true;
        gameShown = false;
    }

    public void showGame() {
        giftIcon.setVisibility(GONE);
        gameIcon.setVisibility(VISIBLE);
        gameShown = true;
        giftShown = false;
    }

    public void hideIcons() {
        wanIcon.setVisibility(GONE);
        arrowIcon.setVisibility(GONE);
        // The gift and game icons are shrunk to zero size instead of hidden. A later showGift or
        // showGame still changes their visibility and flags but leaves them at zero size. The edit
        // icon is the only one left as it was.
        giftIcon.getLayoutParams().width = 0;
        giftIcon.getLayoutParams().height = 0;
        gameIcon.getLayoutParams().width = 0;
        gameIcon.getLayoutParams().height = 0;
        privateLayout.setVisibility(GONE);
        shareIcon.setVisibility(GONE);
        moreIcon.setVisibility(GONE);

    }

    public void hidePanel() {
        // INVISIBLE keeps the panel laid out at its size, unlike GONE.
        rootView.setVisibility(INVISIBLE);
    }

    public void showPanel() {
        rootView.setVisibility(VISIBLE);
    }

    public void setListener(RoomIconListener listener) {
        this.listener = listener;
    }

    public void setPanelTranslationX(float value) {
        rootView.setTranslationX(value);
    }

    public void animatePanelX(float value, long duration) {
        // The animation starts on its own at the next frame; a new call replaces a running X
        // animation.
        rootView.animate().translationX(value).setDuration(duration);
    }

    public void setPanelTranslationY(float value) {
        rootView.setTranslationY(value);
        // Cancels any running panel animation so it cannot keep moving the panel away from the
        // value just set. This also stops a pending X animation.
        rootView.animate().cancel();
    }

    public void animatePanelY(float value, long duration) {

        // The arrow flips as soon as the animation starts. It points up when the panel is sent
        // back to 0 and down for any other offset.
        rootView.animate().translationY(value).setDuration(duration);
        if (value == 0) {
            setArrowUp(true);
        } else {
            setArrowUp(false);
        }
    }

    public interface RoomIconListener {

        void onEdit();

        void onWanClick();

        void onArrowClick();

        void onGiftClick();

        void onGameClick();

        void onHeightChanged(int h);

        void onPrivateClick();

        void onShareClick();

        void onMoreClick();
    }
}
