/*
 * Wraps a ViewPager filling the layout and a row of ImageView dots drawn over it, bottom-centred
 * by default. An internal page listener lights the dot matching the selected page and then
 * forwards each event to the one external listener. Auto-turning is a self-reposting runnable
 * gated by the turning flag: startTurning arms it, a touch pauses it until the finger lifts,
 * detaching removes the pending post and attaching resumes it. Adapter and dots are set
 * independently, and whichever is set later syncs the dots to the current page.
 */
package lib.viewpager.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * 轮播控件: ViewPager加上页卡指示器, 可自动翻页, 开启循环时翻过最后一页回到第一页
 */
public class ConvenientBanner extends RelativeLayout {

    /**
     * 指示器的排列方向
     */
    public enum PageIndicatorOrientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * 指示器在控件中的对齐方式
     */
    public enum PageIndicatorAlign {
        /**
         * Each constant carries the RelativeLayout rule that setIndicatorAlign passes to addRule.
         */
        LEFT(ALIGN_PARENT_LEFT), RIGHT(ALIGN_PARENT_RIGHT), TOP(ALIGN_PARENT_TOP), BOTTOM(ALIGN_PARENT_BOTTOM),
        CENTER_HORIZONTAL(RelativeLayout.CENTER_HORIZONTAL), CENTER_VERTICAL(RelativeLayout.CENTER_VERTICAL);

        final int rule;

        PageIndicatorAlign(int rule) {
            this.rule = rule;
        }
    }

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    /**
     * One dot per index, and dot i is lit while page i is selected.
     */
    private ArrayList<ImageView> indicators = new ArrayList<>();
    /**
     * Holds [0] for unlit and [1] for lit dots; it stays null until setIndicatorDrawables, which
     * keeps updateIndicator idle.
     */
    private int[] indicatorDrawables;
    private boolean canLoop = true;
    /**
     * 自动翻页的间隔(毫秒)
     */
    private long turningTime;
    /**
     * Stays true across detach so onAttachedToWindow can resume; only stopTurning clears it.
     */
    private boolean turning;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // The flag is checked on each run, so a post made just as turning stops runs once and
            // does nothing.
            if (turning) {
                turnToNext();
                postDelayed(this, turningTime);
            }
        }
    };

    public ConvenientBanner(Context context) {
        super(context);
        init(context);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        viewPager = new ViewPager(context);
        // FragmentPagerAdapter adds its pages to the pager by id, so the pager needs one.
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        // 8dp in pixels, e.g. 16px at density 2.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        indicatorLayout.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // This default rule pair is dropped once setIndicatorAlign installs new params.
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(indicatorLayout, params);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Dots update before the external listener hears of the page.
                updateIndicator(position);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        updateIndicator(viewPager.getCurrentItem());
    }

    public PagerAdapter getAdapter() {
        return viewPager.getAdapter();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Read at the last page on each auto turn, so a change applies to the next turn.
     */
    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Only one external listener is held; a new one replaces the old, and null clears it.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    /**
     * 设置指示器
     *
     * @param drawables 两张图: [0]未选中, [1]选中
     * @param count     指示点个数, 一般等于页数
     */
    public void setIndicatorDrawables(int[] drawables, int count) {
        this.indicatorDrawables = drawables;
        indicatorLayout.removeAllViews();
        indicators.clear();
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        // count need not match the page count: pages beyond it light no dot, and dots beyond the
        // last page never light.
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(margin, margin, margin, margin);
            dot.setImageResource(drawables[0]);
            indicatorLayout.addView(dot);
            indicators.add(dot);
        }
        updateIndicator(viewPager.getCurrentItem());
    }

    public void setIndicatorVisible(boolean visible) {
        indicatorLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIndicatorOrientation(PageIndicatorOrientation orientation) {
        indicatorLayout.setOrientation(orientation == PageIndicatorOrientation.VERTICAL
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /**
     * 替换指示器原有的对齐方式, 例如 (BOTTOM, CENTER_HORIZONTAL) 放在底部居中
     */
    public void setIndicatorAlign(PageIndicatorAlign... aligns) {
        // Built fresh, so earlier rules go; with no arguments the row sits at the top left.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (PageIndicatorAlign align : aligns) {
            params.addRule(align.rule);
        }
        indicatorLayout.setLayoutParams(params);
    }

    public void setIndicatorBackground(int resId) {
        indicatorLayout.setBackgroundResource(resId);
    }

    /**
     * 开始自动翻页
     *
     * @param turningTime 翻页间隔(毫秒)
     */
    public void startTurning(long turningTime) {
        this.turningTime = turningTime;
        this.turning = true;
        // Clears any pending run so repeated calls keep a single chain; the first turn comes one
        // full interval later.
        removeCallbacks(turnTask);
        postDelayed(turnTask, turningTime);
    }

    private void stopTurning() {
        turning = false;
        removeCallbacks(turnTask);
    }

    /**
     * 翻到下一页; 在最后一页时, 可循环则回到第一页, 否则停止自动翻页
     */
    private void turnToNext() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no pages nothing moves, but the runnable keeps reposting.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // E.g. 3 pages and on page 2: next is 3, which is not below 3, so looping jumps to page 0
        // without animation, and otherwise turning stops.
        int next = viewPager.getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            viewPager.setCurrentItem(next, true);
        } else if (canLoop) {
            viewPager.setCurrentItem(0, false);
        } else {
            stopTurning();
        }
    }

    private void updateIndicator(int position) {
        if (indicatorDrawables == null) {
            return;
        }
        for (int i = 0; i < indicators.size(); i++) {
            // E.g. position 1 with 3 dots: dot 1 gets [1] and dots 0 and 2 get [0]; a position
            // past the last dot lights none.
            indicators.get(i).setImageResource(indicatorDrawables[i == position ? 1 : 0]);
        }
    }

    /**
     * 手指按下时暂停自动翻页, 抬起后继续
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (turning) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // The pending turn is dropped while the finger is down, but turning stays true.
                removeCallbacks(turnTask);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Restarts with a full interval, so a swipe is not followed at once by an auto
                // turn.
                startTurning(turningTime);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (turning) {
            startTurning(turningTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the post is dropped; turning is kept so a reattach resumes.
        removeCallbacks(turnTask);
        super.onDetachedFromWindow();
    }
}
