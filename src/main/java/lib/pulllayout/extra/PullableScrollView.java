/*
 * A ScrollView that answers the Pullable queries from its vertical offset and can notify a
 * ScrollViewListener of dragging, fling and settled states, scroll changes and reaching the
 * bottom. A finger down or moving sets inTouch. Offset changes then count as dragging, and after
 * release as fling. A release and every fling step store the offset in lastT and queue a check 5
 * ms later, which reports settled only if the offset has not moved since.
 */
package lib.pulllayout.extra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import lib.pulllayout.PullLayout.Pullable;

/**
 * Pullable ScrollView类，继承自ScrollView类
 */
public class PullableScrollView extends ScrollView implements Pullable {
    /**
     * This is the what-code of the only message the handler receives, and removeMessages uses it
     * to drop a pending check.
     */
    private static final int CHECK_STATE = 0;
    private boolean inTouch = false;
    private int lastT = 0;
    private ScrollViewListener scrollListener;
    private Handler checkStateHandler = new Handler() {
        public void handleMessage(final Message msg) {
            // Without a listener the check does nothing. With one, an unchanged offset means the
            // scroll has stopped.
            if (lastT == getScrollY())
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(PullableScrollView.this, ScrollViewListener.STATE_SETTLED);
                    // For example, scrollY 900 plus height 600 against a range of 1500 meets the
                    // bound, so onReachBottom follows the settled report.
                    if (getScrollY() + getHeight() >= computeVerticalScrollRange())
                        scrollListener.onReachBottom();
                }
        };
    };

    /**
     * @param context
     *            上下文Context
     */
    public PullableScrollView(final Context context) {
        super(context);
    }

    /**
     * @param context
     *            上下文Context
     * @param attrs
     *            属性集
     */
    public PullableScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context
     *            上下文Context
     * @param attrs
     *            属性集
     * @param defStyle
     *            默认的Style
     */
    public PullableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPullHead() {
        if (getScrollY() == 0)// 等于0说明滑到顶部了
            return true;// 返回True
        else
            return false;
    }

    /**
     * Reads the one direct child at index 0. The result is true from scrollY = childHeight -
     * measuredHeight upward, for example from 2000 - 800 = 1200.
     */
    @Override
    public boolean canPullFoot() {
        // ScrollView中只有一个直接的子布局
        if (getScrollY() >= (getChildAt(0).getHeight() - getMeasuredHeight()))
            return true;// 返回True
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                inTouch = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inTouch = false;

                lastT = getScrollY();
                // Cancelling before sending leaves a single queued check. A fling that begins
                // right after release moves lastT forward in onScrollChanged, so this check then
                // finds a mismatch.
                checkStateHandler.removeMessages(CHECK_STATE);
                checkStateHandler.sendEmptyMessageDelayed(CHECK_STATE, 5);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The bare else under the inner if makes the else-if below pair with inTouch rather
            // than with t != oldt.
            if (inTouch)
                if (t != oldt)
                    scrollListener.onScrollStateChanged(this, ScrollViewListener.STATE_DRAGGING);
                else
                    ;
            else if (t != oldt) {
                scrollListener.onScrollStateChanged(this, ScrollViewListener.STATE_FLING);

                lastT = t;
                checkStateHandler.removeMessages(CHECK_STATE);
                checkStateHandler.sendEmptyMessageDelayed(CHECK_STATE, 5);
            }
            // Called on every change while a listener is set, including horizontal-only changes
            // that raise no state report.
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    /**
     * 滚动变化监听器
     */
    public static class ScrollViewListener {
        public static int STATE_SETTLED = 0;
        public static int STATE_DRAGGING = 1;
        public static int STATE_FLING = 2;

        /**
         * @param scrollView
         *            ScrollView类的referenz
         * @param scrollState
         *            滚动的状态(STATE_SETTLED、STATE_DRAGGING、STATE_FLING)
         */
        public void onScrollStateChanged(ScrollView scrollView, int scrollState) {}

        /**
         * @param l
         *            当前X轴方向的坐标
         * @param t
         *            当前Y轴方向的坐标
         * @param oldl
         *            上一个X轴方向的坐标
         * @param oldt
         *            上一个Y轴方向的坐标
         */
        public void onScrolled(int l, int t, int oldl, int oldt) {
        }

        /**
         * 在scroll达底部
         */
        public void onReachBottom() {
        }
    }

    public void setOnScrollListener(ScrollViewListener listener){
        scrollListener = listener;
    }
}
