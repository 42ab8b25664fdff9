/*
 * dispatchTouchEvent turns finger movement into steps for pull, which updates mPullDist and moves
 * between INIT, RELEASE_TO_REFRESH and RELEASE_TO_LOAD. On release, the state becomes REFRESHING
 * or LOADING and animateTo holds the offset at the full head or foot size while the listener runs.
 * finishRefresh and finishLoadMore switch to DONE and post mHide, which animates the offset back
 * to 0 and resets to INIT. Head, content and foot never move in layout; one shared translation
 * shifts all three.
 */
package lib.pulllayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载布局: 第一个子View是内容, 前面是头部, 后面是尾部(PL_vertical为false时横向排列)。
 * 内容在顶部时拉过头部的高度后松手进入刷新并回调onRefresh, 在底部时拉过尾部的高度后松手回调onLoadMore;
 * finishRefresh/finishLoadMore显示结果一段时间(stayTime)后收起。
 */
public class PullLayout extends ViewGroup {

    /**
     * 内容(或setPullableView指定的View)实现此接口, 指示是否已到顶部或底部。
     * 没有实现时按View能否继续滚动判断
     */
    public interface Pullable {
        /**
         * Asked only when mPullDist is 0 and the finger moves toward the head; true lets a head
         * pull begin.
         */
        boolean canPullHead();

        boolean canPullFoot();
    }

    /**
     * 没有处理的一项立即结束, 布局不会停在刷新或加载状态
     */
    public interface PullListener {
        /**
         * release sets REFRESHING before this runs, so the default moves straight to DONE and
         * schedules the hide.
         */
        default void onRefresh(PullLayout pullLayout) {
            pullLayout.finishRefresh();
        }

        default void onLoadMore(PullLayout pullLayout) {
            pullLayout.finishLoadMore();
        }
    }

    /**
     * INIT covers idle and pulls below threshold; RELEASE_TO_* means past threshold; REFRESHING
     * and LOADING hold the layout open; DONE shows the result until mHide runs.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;
    /**
     * 内容移动手指距离的一半
     */
    private static final float RESISTANCE = 2f;

    private final boolean mVertical;
    private final int mTouchSlop;
    private final View mHeadView;
    private final View mPullIcon;
    private final View mRefreshingIcon;
    private final ImageView mStateIv;
    private final TextView mStateTv;
    private final View mFootView;
    private final View mPullUpIcon;
    private final View mLoadingIcon;
    private final ImageView mLoadStateIv;
    private final TextView mLoadStateTv;
    private final Animation mRotating;
    private final Animation mReverse;
    private View mContent;
    private View mPullableView;

    private PullListener mListener;
    private int mState = INIT;
    /**
     * 内容的偏移: 大于0时露出头部, 小于0时露出尾部
     */
    private float mPullDist;
    /**
     * Positions along the pull axis at the down event and at the previous move. mDownCross is the
     * other axis at down, used to tell pulls from cross-axis swipes.
     */
    private float mDownPos;
    private float mDownCross;
    private float mLastPos;
    /**
     * True once this layout has taken over the gesture; later moves go straight to pull.
     */
    private boolean mPulling;
    private boolean mCanPullHead = true;
    private boolean mCanPullFoot = false;
    private float mDelayDist;
    private long mStayTime = 1000;
    private long mFooterStayTime = 1000;
    private ValueAnimator mAnimator;
    /**
     * Target of the current animator, so a touch-down can tell a hide (0) from a hold at the head
     * or foot size.
     */
    private float mTarget;

    /**
     * A single shared runnable, so removeCallbacks can cancel a hide posted by finish* or
     * onAttachedToWindow.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            animateTo(0);
        }
    };

    public PullLayout(Context context) {
        this(context, null);
    }

    public PullLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // PL_vertical defaults to true and fixes the axis and the inflated head and foot layouts
        // for the life of the view.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullLayout);
        mVertical = a.getBoolean(R.styleable.PullLayout_PL_vertical, true);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        final LayoutInflater inflater = LayoutInflater.from(context);
        mHeadView = inflater.inflate(mVertical ? R.layout.lib_pl_refresh_head : R.layout.lib_pl_refresh_head_h, this, false);
        mPullIcon = mHeadView.findViewById(R.id.pull_icon);
        mRefreshingIcon = mHeadView.findViewById(R.id.refreshing_icon);
        mStateIv = (ImageView) mHeadView.findViewById(R.id.state_iv);
        mStateTv = (TextView) mHeadView.findViewById(R.id.state_tv);
        mFootView = inflater.inflate(mVertical ? R.layout.lib_pl_load_more : R.layout.lib_pl_load_more_h, this, false);
        mPullUpIcon = mFootView.findViewById(R.id.pullup_icon);
        mLoadingIcon = mFootView.findViewById(R.id.loading_icon);
        mLoadStateIv = (ImageView) mFootView.findViewById(R.id.loadstate_iv);
        mLoadStateTv = (TextView) mFootView.findViewById(R.id.loadstate_tv);
        mRotating = AnimationUtils.loadAnimation(context, R.anim.lib_pl_rotating);
        mReverse = AnimationUtils.loadAnimation(context, R.anim.lib_pl_reverse_anim);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is taken as the content before head and foot are appended, so the content must
        // come first in the layout.
        mContent = getChildAt(0);
        addView(mHeadView);
        addView(mFootView);
    }

    //*************设置*************//

    public void setPullListener(PullListener listener) {
        mListener = listener;
    }

    public void setCanPullHead(boolean canPullHead) {
        mCanPullHead = canPullHead;
    }

    public void setCanPullFoot(boolean canPullFoot) {
        mCanPullFoot = canPullFoot;
    }

    /**
     * false时隐藏头部, 下拉刷新照常
     */
    public void setNeedHeader(boolean needHeader) {
        mHeadView.setVisibility(needHeader ? VISIBLE : INVISIBLE);
    }

    /**
     * false时隐藏尾部, 上拉加载照常
     */
    public void setNeedFooter(boolean needFooter) {
        mFootView.setVisibility(needFooter ? VISIBLE : INVISIBLE);
    }

    /**
     * 松手后开始刷新或加载所需拉动的距离(px), 0时为头部或尾部的大小
     */
    public void setDelayDist(float delayDist) {
        mDelayDist = delayDist;
    }

    /**
     * 刷新结果显示的时间(ms)
     */
    public void setStayTime(long stayTime) {
        mStayTime = stayTime;
    }

    /**
     * 加载结果显示的时间(ms)
     */
    public void setFooterStayTime(long footerStayTime) {
        mFooterStayTime = footerStayTime;
    }

    /**
     * 判断能否拉动时询问的View, 默认为内容
     */
    public void setPullableView(View pullableView) {
        mPullableView = pullableView;
    }

    //*************结束*************//

    /**
     * 刷新完成: 显示成功状态, stayTime后收起头部
     */
    public void finishRefresh() {
        // Ignored outside REFRESHING, so a repeated call, or a call during loading, does nothing.
        if (mState != REFRESHING)
            return;
        mState = DONE;
        mRefreshingIcon.clearAnimation();
        mRefreshingIcon.setVisibility(GONE);
        mStateIv.setVisibility(VISIBLE);
        mStateIv.setImageResource(R.drawable.lib_pl_refresh_succeed);
        mStateTv.setText(R.string.lib_pl_refresh_succeed);
        // mHide animates back to 0, and onAnimationEnd then resets to INIT because the state is
        // DONE.
        postDelayed(mHide, mStayTime);
    }

    /**
     * 加载完成: 显示成功状态, footerStayTime后收起尾部
     */
    public void finishLoadMore() {
        if (mState != LOADING)
            return;
        mState = DONE;
        mLoadingIcon.clearAnimation();
        mLoadingIcon.setVisibility(GONE);
        mLoadStateIv.setVisibility(VISIBLE);
        mLoadStateIv.setImageResource(R.drawable.lib_pl_load_succeed);
        mLoadStateTv.setText(R.string.lib_pl_load_succeed);
        postDelayed(mHide, mFooterStayTime);
    }

    //*************状态*************//

    private void setState(int state) {
        // Setting the same state again does nothing, so the reverse-arrow animation is not
        // restarted on each move past the threshold.
        if (mState == state)
            return;
        mState = state;
        switch (state) {
            // Resets the head and foot widgets both, since either side may be the one closing.
            case INIT:
                mPullIcon.clearAnimation();
                mPullIcon.setVisibility(VISIBLE);
                mRefreshingIcon.clearAnimation();
                mRefreshingIcon.setVisibility(GONE);
                mStateIv.setVisibility(GONE);
                mStateTv.setText(mVertical ? R.string.lib_pl_pull_to_refresh : R.string.lib_pl_pull_to_refresh_h);
                mPullUpIcon.clearAnimation();
                mPullUpIcon.setVisibility(VISIBLE);
                mLoadingIcon.clearAnimation();
                mLoadingIcon.setVisibility(GONE);
                mLoadStateIv.setVisibility(GONE);
                mLoadStateTv.setText(mVertical ? R.string.lib_pl_pullup_to_load : R.string.lib_pl_pullup_to_load_h);
                break;
            case RELEASE_TO_REFRESH:
                mStateTv.setText(R.string.lib_pl_release_to_refresh);
                mPullIcon.startAnimation(mReverse);
                break;
            case REFRESHING:
                mPullIcon.clearAnimation();
                mPullIcon.setVisibility(GONE);
                mRefreshingIcon.setVisibility(VISIBLE);
                mRefreshingIcon.startAnimation(mRotating);
                mStateTv.setText(R.string.lib_pl_refreshing);
                break;
            case RELEASE_TO_LOAD:
                mLoadStateTv.setText(R.string.lib_pl_release_to_load);
                mPullUpIcon.startAnimation(mReverse);
                break;
            case LOADING:
                mPullUpIcon.clearAnimation();
                mPullUpIcon.setVisibility(GONE);
                mLoadingIcon.setVisibility(VISIBLE);
                mLoadingIcon.startAnimation(mRotating);
                mLoadStateTv.setText(R.string.lib_pl_loading);
                break;
        }
    }

    /**
     * Extent along the pull axis, taken from the last measure pass.
     */
    private int size(View view) {
        return mVertical ? view.getMeasuredHeight() : view.getMeasuredWidth();
    }

    /**
     * Without Pullable, a head pull needs the view unable to scroll back (direction -1, up or
     * left), and a foot pull needs it unable to scroll forward (+1).
     */
    private boolean canPull(boolean head) {
        final View view = mPullableView != null ? mPullableView : mContent;
        if (view instanceof Pullable)
            return head ? ((Pullable) view).canPullHead() : ((Pullable) view).canPullFoot();
        final int direction = head ? -1 : 1;
        return mVertical ? !view.canScrollVertically(direction) : !view.canScrollHorizontally(direction);
    }

    /**
     * 按手指移动delta拉动, 不能拉动时返回false
     */
    private boolean pull(float delta) {
        // REFRESHING, LOADING and DONE ignore movement, and the caller then hands the event to the
        // children.
        if (mState != INIT && mState != RELEASE_TO_REFRESH && mState != RELEASE_TO_LOAD)
            return false;
        // A head pull in progress (mPullDist > 0) follows the finger both ways but stops at 0, so
        // it cannot turn into a foot pull in the same move. A new pull starts only from 0 and
        // checks mCanPullHead and canPull. For example, with a 60 px head and no delayDist, 70
        // gives RELEASE_TO_REFRESH and 50 gives INIT.
        if (mPullDist > 0 || delta > 0 && mPullDist == 0 && mCanPullHead && canPull(true)) {
            mPullDist = Math.max(0, mPullDist + delta);
            setState(mPullDist >= (mDelayDist > 0 ? mDelayDist : size(mHeadView)) ? RELEASE_TO_REFRESH : INIT);
        } else if (mPullDist < 0 || delta < 0 && mPullDist == 0 && mCanPullFoot && canPull(false)) {
            mPullDist = Math.min(0, mPullDist + delta);
            setState(-mPullDist >= (mDelayDist > 0 ? mDelayDist : size(mFootView)) ? RELEASE_TO_LOAD : INIT);
        } else
            return false;
        applyOffset();
        return true;
    }

    /**
     * Runs on up or cancel while the offset is non-zero. Below the threshold it springs back. In
     * REFRESHING, LOADING or DONE it does nothing, so the running hold or hide continues.
     */
    private void release() {
        if (mState == RELEASE_TO_REFRESH) {
            // The state is set before the listener is called, so a finishRefresh made inside the
            // listener sees REFRESHING and takes effect.
            setState(REFRESHING);
            animateTo(size(mHeadView));
            if (mListener != null)
                mListener.onRefresh(this);
        } else if (mState == RELEASE_TO_LOAD) {
            setState(LOADING);
            animateTo(-size(mFootView));
            if (mListener != null)
                mListener.onLoadMore(this);
        } else if (mState == INIT)
            animateTo(0);
    }

    /**
     * 收起(target为0)结束后回到初始状态
     */
    private void animateTo(final float target) {
        if (mAnimator != null)
            mAnimator.cancel();
        mTarget = target;
        // Starts from the current offset, so an interrupted animation continues without a jump;
        // the duration is 200 ms whatever the distance.
        mAnimator = ValueAnimator.ofFloat(mPullDist, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPullDist = (Float) animation.getAnimatedValue();
                applyOffset();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a hide resets the state, and only from INIT or DONE; a hold at the head or
                // foot size keeps REFRESHING or LOADING.
                if (target == 0 && (mState == INIT || mState == DONE))
                    setState(INIT);
            }
        });
        mAnimator.start();
    }

    private void applyOffset() {
        for (View view : new View[]{mHeadView, mContent, mFootView}) {
            if (mVertical)
                view.setTranslationY(mPullDist);
            else
                view.setTranslationX(mPullDist);
        }
    }

    //*************触摸*************//

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float pos = mVertical ? ev.getY() : ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset for each gesture, so every gesture must pass touch slop again before it
                // pulls.
                mDownPos = mLastPos = pos;
                mDownCross = mVertical ? ev.getX() : ev.getY();
                mPulling = false;
                // 收起途中按下可以接着拉
                if (mAnimator != null && mAnimator.isRunning() && mTarget == 0) {
                    removeCallbacks(mHide);
                    // cancel also fires onAnimationEnd, so a DONE state returns to INIT here,
                    // which lets pull accept the finger at the current offset.
                    mAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the previous move, not the down point, so each event adds only its
                // own step.
                final float delta = (pos - mLastPos) / RESISTANCE;
                if (mPulling) {
                    mLastPos = pos;
                    pull(delta);
                    return true;
                }
                // 越过touchSlop且主要沿拉动方向移动才开始拉, 点击和横向滑动交给子View
                final float along = Math.abs(pos - mDownPos);
                final float across = Math.abs((mVertical ? ev.getX() : ev.getY()) - mDownCross);
                mLastPos = pos;
                // While an offset remains, slop is skipped and the first move pulls at once. If
                // pull refuses, the event goes to the children as usual.
                if ((along > mTouchSlop && along > across || mPullDist != 0) && pull(delta)) {
                    mPulling = true;
                    // 子View收到取消, 不再同时滚动
                    final MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases even when this gesture never took over, such as a tap during an
                // interrupted hide, so the layout does not stay partly open.
                if (mPullDist != 0)
                    release();
                // The up is consumed, so children that already got the cancel do not see a stray
                // up.
                if (mPulling) {
                    mPulling = false;
                    return true;
                }
                break;
        }
        // Every event not taken by a pull reaches the children, so taps and scrolls on the content
        // work normally.
        return super.dispatchTouchEvent(ev);
    }

    //*************布局*************//

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 在代码里创建时不经过onFinishInflate, 第一次测量时再取内容并加上头部和尾部
        if (mHeadView.getParent() == null)
            onFinishInflate();
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        // The layout takes its size from the content, resolved against the parent's specs.
        setMeasuredDimension(resolveSize(mContent.getMeasuredWidth(), widthMeasureSpec), resolveSize(mContent.getMeasuredHeight(), heightMeasureSpec));
        final int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        final int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The content is then fixed to exactly that size. Head and foot get the full cross-axis
        // extent and are unconstrained along the pull axis, so size() reports their natural height
        // or width.
        mContent.measure(width, height);
        mHeadView.measure(mVertical ? width : free, mVertical ? free : height);
        mFootView.measure(mVertical ? width : free, mVertical ? free : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        // The head sits just above (or left of) the content and the foot just below (or right of)
        // it, outside the bounds, so they show only when the translation brings them in.
        mContent.layout(0, 0, width, height);
        if (mVertical) {
            mHeadView.layout(0, -mHeadView.getMeasuredHeight(), width, 0);
            mFootView.layout(0, height, width, height + mFootView.getMeasuredHeight());
        } else {
            mHeadView.layout(-mHeadView.getMeasuredWidth(), 0, 0, height);
            mFootView.layout(width, 0, width + mFootView.getMeasuredWidth(), height);
        }
        applyOffset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 显示结果或收起时被移走, 放回后重新收起, 否则头部或尾部一直露出且不能再拉
        if (mState == DONE || mState == INIT && mPullDist != 0)
            post(mHide);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide and stops the animator so nothing changes the offset while
        // detached; onAttachedToWindow posts the hide again.
        removeCallbacks(mHide);
        if (mAnimator != null)
            mAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
