/*
 * Hosts a room's web game on top of the room view and routes touches between the two.
 * refreshLayout uses RoomInfo to choose one of four modes: full (a fixed-height bottom page),
 * bottom (a full-size game where touches above a bottom band go to roomView), touch (a full-size
 * game with swipe tracking) or none. Sizes come from touchView, so layout waits until the view has
 * been laid out. In touch mode, onTouch records points, detectSwipe fixes one direction per
 * gesture, and moves and gesture ends are reported to RoomWebListener. Each URL the page navigates
 * to is first checked by handleUrl for native commands, and only URLs that aren't commands are
 * loaded in place.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;
import com.bratetix.onetwo.module.room.extra.Touch;
import com.bratetix.onetwo.pojo.room.RoomInfo;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

import lib.util.DateUtils;
import lib.util.NumberUtil;

import org.greenrobot.eventbus.EventBus;

public class RoomWebRL extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    private View rootView;
    private RelativeLayout.LayoutParams gameParams;
    private FrameLayout.LayoutParams webParams;
    private FrameLayout gameLayout;
    private WebView gameWeb;
    private ImageView moreButton;
    private View moreLayout;
    private TextView chatView;
    private TextView giftView;
    private View giftLine;
    private TextView closeView;

    /**
     * In full and bottom modes this is bottom_url_height times the view width, e.g. 0.75 × 1080 =
     * 810 px; touch mode leaves the earlier value unchanged.
     */
    private int gameHeight;
    /**
     * Height of the bottom band, in pixels, whose down and move events go only to the game; it is
     * 0 when touch_height is empty.
     */
    private int touchZoneHeight;

    private RoomInfo roomInfo;
    private RoomWebListener listener;
    private View touchView;
    private View roomView;
    /**
     * Set by onLayout; before that, setRoomInfo only stores the info, because touchView's width
     * and height are still 0.
     */
    private boolean laidOut = false;

    private boolean giftHidden = false;
    /**
     * Once a direction is detected, swiping latches it until resetTouch, so a gesture keeps one
     * direction even if it curves.
     */
    private boolean swiping = false;//是否有效的拖动中
    private boolean swipeDown = false;//是否有效的向下拖动，结束事件通知需要
    private boolean swipeUp = false;//是否有效的向上拖动，结束事件通知需要
    private boolean swipeLeft = false;//是否有效的向左拖动
    private boolean swipeRight = false;//是否有效的向右拖动，结束事件通知需要
    /**
     * Created on the first recordTouch; this same list is handed to the onSwipe* callbacks and
     * cleared by resetTouch right after they return, so a listener that keeps it sees it emptied.
     */
    private ArrayList<Touch> touches;

    public static final int MODE_NONE = 0;
    public static final int MODE_FULL = 1;
    public static final int MODE_TOUCH = 2;
    public static final int MODE_BOTTOM = 3;

    /**
     * Assigned only in refreshLayout; onTouch, the animate methods and the is* queries read it.
     */
    private int mode = MODE_NONE;

    public RoomWebRL(@NonNull Context context) {
        super(context);
        initViews();
    }

    public RoomWebRL(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RoomWebRL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomWebRL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }


    /**
     * Configuration and layout run on the first layout pass only, so later size changes are
     * applied only when setRoomInfo runs refreshLayout again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        laidOut = true;
        if (!webInitialized) {
            setupWebView();
            refreshLayout();
        }
    }

    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_roomweb, this, false);
        this.addView(rootView);

        gameLayout = (FrameLayout) rootView.findViewById(R.id.gameFL);
        gameParams = (LayoutParams) gameLayout.getLayoutParams();
        gameWeb = (WebView) rootView.findViewById(R.id.wv_game);
        webParams = (FrameLayout.LayoutParams) gameWeb.getLayoutParams();
        touchView = rootView.findViewById(R.id.touchView);

        moreButton = (ImageView) rootView.findViewById(R.id.iv_gamemore);
        moreLayout = rootView.findViewById(R.id.moreLL);
        chatView = (TextView) rootView.findViewById(R.id.tv_chat);
        giftView = (TextView) rootView.findViewById(R.id.tv_gift);
        giftLine = rootView.findViewById(R.id.v_line_gift);
        closeView = (TextView) rootView.findViewById(R.id.tv_close);

        moreLayout.setVisibility(INVISIBLE);

        moreButton.setOnClickListener(this);
        chatView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // touchView is the only touch target; onTouch forwards its events to the game or to the
        // room view.
        touchView.setOnTouchListener(this);


    }

    public void setRoomView(View roomView) {
        this.roomView = roomView;
    }

    /**
     * Once layout has happened, new info re-runs refreshLayout, which reloads the page for the
     * chosen mode.
     */
    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
        if (laidOut) {
            setupWebView();
            refreshLayout();
        }
    }

    public void reloadGame() {
        gameWeb.reload();
    }

    public void hideGift() {
        giftHidden = true;
        giftView.setVisibility(GONE);
        giftLine.setVisibility(GONE);
    }

    /**
     * Returns true on every path, so touchView consumes each event and the other views get events
     * only through direct dispatch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        moreLayout.setVisibility(INVISIBLE);

        if (roomInfo == null) {
            return true;
        }

        // In bottom mode, touches above touchView height minus gameHeight go to roomView, e.g.
        // 1800 - 810 = 990, so y < 990 reaches the room; roomView must be set through setRoomView
        // before then.
        if (mode == MODE_BOTTOM) {
            if (motionEvent.getY() < (touchView.getHeight() - gameHeight)) {
                roomView.dispatchTouchEvent(motionEvent);
            } else {
                gameLayout.dispatchTouchEvent(motionEvent);
            }
        } else if (isTouchMode()) {
            // The game receives each event first; down and move events inside the bottom band stop
            // here, e.g. height 1800 and zone 300 means y > 1500, so they add no points to the
            // swipe list.
            gameLayout.dispatchTouchEvent(motionEvent);
            if (touchZoneHeight > 0
                    && (motionEvent.getY() > (touchView.getHeight() - touchZoneHeight))
                    && (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)) { //在可以点击的区域了
                return true;
            }
            switch (motionEvent.getAction()) {
                // A down event starts a new gesture.
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        listener.onTouchStart();
                    }
                    recordTouch(motionEvent);
                    break;
                // The gesture ends here, and at most one report is made, chosen by the latched
                // direction, with the distance and time between the first and last point; left
                // swipes report nothing, and giftHidden suppresses all reports.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    recordTouch(motionEvent);
                    if (!giftHidden) {
                        if (touches.size() >= 2) {
                            Touch touchFirst = touches.get(0);
                            Touch touchLast = touches.get(touches.size() - 1);
                            if (swipeRight) {
                                if (listener != null) {
                                    listener.onSwipeRight(touchLast.x - touchFirst.x, touchLast.time - touchFirst.time, touches);
                                }
                            } else if (swipeDown) {
                                if (listener != null) {
                                    listener.onSwipeDown(touchLast.y - touchFirst.y, touchLast.time - touchFirst.time, touches);
                                }
                            } else if (swipeUp) {
                                if (listener != null) {
                                    listener.onSwipeUp(touchLast.y - touchFirst.y, touchLast.time - touchFirst.time, touches);
                                }
                            }
                        }
                    }

                    resetTouch();
                    break;
                // While moving, a right swipe shifts the game directly by dx, and up or down
                // swipes pass dy to the listener.
                case MotionEvent.ACTION_MOVE:
                    recordTouch(motionEvent);
                    detectSwipe();
                    if (!giftHidden) {
                        if (touches.size() >= 2) {
                            Touch touchFirst = touches.get(0);
                            Touch touchLast = touches.get(touches.size() - 1);
                            if (swipeRight) {
                                translateHorizontal(touchLast.x - touchFirst.x);
                            } else if (swipeDown) {
                                if (listener != null) {
                                    listener.onSwipeDownMove(touchLast.y - touchFirst.y);
                                }
                            } else if (swipeUp) {
                                if (listener != null) {
                                    listener.onSwipeUpMove(touchLast.y - touchFirst.y);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        return true;
    }

    private void recordTouch(MotionEvent e) {
        if (touches == null) {
            touches = new ArrayList<>();
        }
        // Times come from DateUtils.now(), so the time values in swipe reports are in that
        // method's units.
        touches.add(new Touch(e.getX(), e.getY(), DateUtils.now()));
    }

    private void resetTouch() {
        swiping = false;
        swipeLeft = false;
        swipeRight = false;
        swipeUp = false;
        swipeDown = false;
        if (touches != null) {
            touches.clear();
        }
    }

    /**
     * Compares the first and last points: nothing counts until either axis moves 10 px, then the
     * larger absolute axis wins and ties go vertical. For example, dx=30, dy=-12 gives right, and
     * dx=5, dy=-15 gives up.
     */
    private void detectSwipe() {
        if (swiping) {//已经判断出拖动情况了，直接返回
            return;
        }
        swipeLeft = false;
        swipeRight = false;
        swipeUp = false;
        swipeDown = false;
        // Flags are cleared before these early returns, so a gesture below the threshold has no
        // direction.
        if (touches == null || touches.size() < 2) {
            return;
        }
        float diffX = touches.get(touches.size() - 1).x - touches.get(0).x;
        float diffY = touches.get(touches.size() - 1).y - touches.get(0).y;


        if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
            return;
        }

        if (diffX == 0 && diffY != 0) {
            if (diffY < 0) {
                swipeUp = true;
                swipeDown = false;
                swipeLeft = false;
                swipeRight = false;
            } else {
                swipeUp = false;
                swipeDown = true;
                swipeLeft = false;
                swipeRight = false;
            }
        } else if (diffX != 0 && diffY == 0) {
            if (diffX < 0) {
                swipeLeft = true;
                swipeUp = false;
                swipeDown = false;
                swipeRight = false;
            } else {
                swipeLeft = false;
                swipeUp = false;
                swipeDown = false;
                swipeRight = true;
            }
        } else if (diffX != 0 && diffY != 0) {
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX < 0) {
                    swipeLeft = true;
                    swipeUp = false;
                    swipeDown = false;
                    swipeRight = false;
                } else {
                    swipeLeft = false;
                    swipeUp = false;
                    swipeDown = false;
                    swipeRight = true;
                }
            } else {
                if (diffY < 0) {
                    swipeUp = true;
                    swipeDown = false;
                    swipeLeft = false;
                    swipeRight = false;
                } else {
                    swipeUp = false;
                    swipeDown = true;
                    swipeLeft = false;
                    swipeRight = false;
                }
            }
        }

        swiping = true;


    }

    public int getGameHeight() {
        return gameHeight;
    }

    /**
     * Checks run in order: bottom_url with a height gives full mode; otherwise game_url with a
     * height gives bottom mode; game_url without a height gives touch mode; anything else gives
     * none. A bottom_url without a height falls through to the game_url checks.
     */
    private void refreshLayout() {
        // A bottom page without its height can't be laid out; the room then shows no game.
        if (hasBottomUrl() && !TextUtils.isEmpty(roomInfo.bottom_url_height)) { //bottom 的布局
            mode = MODE_FULL;
            hideTouchView();
            moreButton.setVisibility(INVISIBLE);
            gameLayout.setVisibility(VISIBLE);
            gameWeb.setVisibility(VISIBLE);
            // The height string is a fraction of the width parsed by Float.valueOf, so a
            // non-numeric value throws NumberFormatException.
            gameHeight = (int) (Float.valueOf(roomInfo.bottom_url_height) * touchView.getWidth());
            // Full mode sizes the container and the web view to width × gameHeight.
            ViewGroup.LayoutParams gameParams = gameLayout.getLayoutParams();
            gameParams.width = touchView.getWidth();
            gameParams.height = gameHeight;
            gameLayout.setLayoutParams(gameParams);

            ViewGroup.LayoutParams webParams = gameWeb.getLayoutParams();
            webParams.width = touchView.getWidth();
            webParams.height = gameHeight;
            gameWeb.setLayoutParams(webParams);
            gameWeb.loadUrl(roomInfo.bottom_url);

            // Resetting translation undoes any offset left by earlier swipes or animations.
            gameLayout.setTranslationY(0);
            gameLayout.setTranslationX(0);

            if (listener != null) {
                listener.onBottomModeEntered();
            }
            return;
        }
        if (hasGameUrl()) {
            String bottom_url_height = roomInfo.bottom_url_height;
            if (!TextUtils.isEmpty(bottom_url_height)) { //存在游戏，且设置了底部高度
                mode = MODE_BOTTOM;
                showTouchView();
                moreButton.setVisibility(INVISIBLE);
                gameLayout.setVisibility(VISIBLE);
                gameWeb.setVisibility(VISIBLE);
                // In bottom mode, gameHeight only sets where touches split; the container and the
                // web view fill the whole touchView.
                gameHeight = (int) (Float.valueOf(bottom_url_height) * touchView.getWidth());
                ViewGroup.LayoutParams gameParams = gameLayout.getLayoutParams();
                gameParams.width = touchView.getWidth();
                gameParams.height = touchView.getHeight();
                gameLayout.setLayoutParams(gameParams);

                ViewGroup.LayoutParams webParams = gameWeb.getLayoutParams();
                webParams.width = touchView.getWidth();
                webParams.height = touchView.getHeight();
                gameWeb.setLayoutParams(webParams);
                gameWeb.loadUrl(roomInfo.game_url);
                gameLayout.setTranslationY(0);
                gameLayout.setTranslationX(0);

                if (listener != null) {
                    listener.onBottomModeEntered();
                }
                return;
            }
            // The more button is shown only in touch mode.
            mode = MODE_TOUCH;
            showTouchView();
            moreButton.setVisibility(VISIBLE);
            gameLayout.setVisibility(VISIBLE);
            gameWeb.setVisibility(VISIBLE);
            String touch_height = roomInfo.touch_height;
            if (TextUtils.isEmpty(touch_height)) {
                touchZoneHeight = 0;
            } else {
                touchZoneHeight = (int) (Float.valueOf(touch_height) * touchView.getWidth());
            }
            ViewGroup.LayoutParams gameParams = gameLayout.getLayoutParams();
            gameParams.width = touchView.getWidth();
            gameParams.height = touchView.getHeight();
            gameLayout.setLayoutParams(gameParams);

            ViewGroup.LayoutParams webParams = gameWeb.getLayoutParams();
            webParams.width = touchView.getWidth();
            webParams.height = touchView.getHeight();
            gameWeb.setLayoutParams(webParams);
            gameWeb.loadUrl(roomInfo.game_url);
            gameLayout.setTranslationX(0);
            gameLayout.setTranslationY(0);
            if (listener != null) {
                listener.onTouchModeEntered();
            }
            return;
        }
        mode = MODE_NONE;
        hideTouchView();
        gameLayout.setVisibility(INVISIBLE);
        gameWeb.setVisibility(INVISIBLE);
        moreButton.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onModeCleared();
        }
    }

    /**
     * Each menu item closes the menu before notifying the listener; any touch on touchView also
     * closes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_gift:
                moreLayout.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onGiftClicked();
                }
                break;
            case R.id.tv_chat:
                moreLayout.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onChatClicked();
                }
                break;
            case R.id.tv_close:
                moreLayout.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onCloseClicked();
                }
                break;
            case R.id.iv_gamemore:
                moreLayout.setVisibility(VISIBLE);
                break;
        }
    }

    public void setListener(RoomWebListener listener) {
        this.listener = listener;
    }

    private boolean hasBottomUrl() {
        return roomInfo != null && (!TextUtils.isEmpty(roomInfo.bottom_url));
    }

    private boolean hasGameUrl() {
        return roomInfo != null && (!TextUtils.isEmpty(roomInfo.game_url));
    }

    /**
     * True for both the full and the bottom mode.
     */
    public boolean isBottomWeb() {
        return mode == MODE_BOTTOM || mode == MODE_FULL;
    }

    public boolean isTouchMode() {
        return mode == MODE_TOUCH;
    }

    public boolean isHidden() {
        return mode == MODE_NONE;
    }

    public interface RoomWebListener {
        void onBottomModeEntered();

        void onTouchModeEntered();

        void onModeCleared();

        void onTouchStart();

        void onSwipeDownMove(float y);//向下拖动中

        void onSwipeDown(float y, float time, ArrayList<Touch> touches);//向下拖动有效，结束事件

        void onSwipeUpMove(float y);//向上拖动中

        void onSwipeUp(float y, float time, ArrayList<Touch> touches);//向上拖动有效，结束事件

        void onSwipeRight(float x, float time, ArrayList<Touch> touches); //向右拖动有效，结束事件

        void onGiftClicked();

        void onChatClicked();

        void onCloseClicked();
    }

    private boolean webInitialized = false;

    /**
     * Guarded so that settings and the client are applied once, whether the first caller is
     * onLayout or setRoomInfo.
     */
    private void setupWebView() {
        if (!webInitialized) {
            webInitialized = true;
            WebSettings webSetting = gameWeb.getSettings();
            webSetting.setUseWideViewPort(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setUserAgentString("User-Agent:Android");
            webSetting.setAllowFileAccess(false);
            webSetting.setSupportZoom(true);
            webSetting.setLoadWithOverviewMode(true);
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSetting.setAppCacheEnabled(false);//不使用缓存
            webSetting.setDomStorageEnabled(true);// 开启 DOM storage API 功能
            //字体大小
            webSetting.setTextZoom(100);

            //Java和JavaScript互调
            webSetting.setJavaScriptEnabled(true);
            gameWeb.setBackgroundColor(Color.TRANSPARENT);
            gameWeb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (handleUrl(url)) {
                        //如果消息中包含js方法，返回true
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }
            });
        }
    }

    /**
     * Matches by substring, and the first match wins in this order: loadComplete, refresh balance,
     * pay, openurl.
     */
    private boolean handleUrl(String url) {
        boolean ret = true;
        if (url.contains("loadComplete")) {
            onLoadComplete();
        } else if (url.contains("jscallnative_refresh_balance")) {
            try {
                // E.g. "...jscallnative_refresh_balance-1234.5" gives "1234.5", the text between
                // the first and second dash, which is then formatted with the "0" pattern. If
                // formatting fails, the raw text is used; if the URL has no dash, no update
                // happens.
                url = url.split("-")[1];
                try {
                    url = NumberUtil.format(Double.valueOf(url), "0");
                } catch (Exception e) {
                }
                updateBalance(url);
            } catch (Exception e) {
            }
        } else if (url.contains("jscallnative_pay")) {
            MyBalanceActivity.startFrom(getContext(), null);
        } else if (url.contains("jscallnative_openurl_")) {
            try {
                // Everything after the marker is passed to WebActivity as the "url" extra.
                url = url.split("jscallnative_openurl_")[1];
                Intent intent = new Intent();
                intent.putExtra("url", url);
                WebActivity.startFrom(getContext(), intent);
            } catch (Exception e) {

            }
        } else {
            ret = false;
        }
        return ret;
    }


    private void updateBalance(String balance) {
        // Writes into the shared user info and posts that same object on EventBus so that
        // subscribers can refresh.
        App.getApp().getUserInfo().balance = balance;
        EventBus.getDefault().post(App.getApp().getUserInfo());
    }

    private void notifyTs() {
        // Calls the page function through a javascript: URL.
        gameWeb.loadUrl("javascript:jsNotifyTs()");
    }


    private void onLoadComplete() {
    }

    /**
     * Moves the game and the more button together; touchView stays in place.
     */
    public void translateHorizontal(float x) {
        gameLayout.setTranslationX(x);
        moreButton.setTranslationX(x);
    }

    /**
     * Only in touch and bottom modes, and only at the ends, exactly 0 or the full width, is
     * touchView shown or hidden, and this happens at once rather than when the animation finishes.
     */
    public void animateHorizontal(float x, long time) {
        gameLayout.animate().translationX(x).setDuration(time);
        moreButton.animate().translationX(x).setDuration(time);
        if (mode == MODE_TOUCH || mode == MODE_BOTTOM) {
            if (x == 0) {
                showTouchView();
            } else if (x == touchView.getWidth()) {
                hideTouchView();
            }
        }
    }

    public void translateVertical(float y) {
        gameLayout.setTranslationY(y);
    }

    /**
     * The check uses exact float equality with 0 or getGameHeight(), so callers must pass exactly
     * those values; bottom mode also hides or shows the game container.
     */
    public void animateVertical(float y, long time) {
        gameLayout.animate().translationY(y).setDuration(time);
        if (mode == MODE_TOUCH || mode == MODE_BOTTOM) {
            if (y == 0) {
                showTouchView();
                if (mode == MODE_BOTTOM) {
                    gameLayout.setVisibility(VISIBLE);
                }
            } else if (y == getGameHeight()) {
                hideTouchView();
                if (mode == MODE_BOTTOM) {
                    gameLayout.setVisibility(INVISIBLE);
                }
            }
        }
    }

    public void refreshBalance() {
        try {
            // Asks the page to reload its balance through its refreshBalanceFromNative function.
            gameWeb.loadUrl("javascript:refreshBalanceFromNative()");
        } catch (Exception ex) {
        }
    }

    /**
     * CookieManager is process-wide, so every web view's cookies are removed; gameWeb must not be
     * used after destroy.
     */
    public void release() {
        CookieManager.getInstance().removeAllCookie();//清除后台曾经的cookie
        gameWeb.clearHistory();
        gameWeb.destroy();
    }

    private void hideTouchView() {
        touchView.setVisibility(INVISIBLE);
    }

    private void showTouchView() {
        touchView.setVisibility(VISIBLE);

    }
}
