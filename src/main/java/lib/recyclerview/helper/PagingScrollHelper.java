/*
 * Turns a RecyclerView's scrolling into page steps. A fling listener and an idle-state scroll
 * listener both feed snap, which picks a target page from the scroll offset or from the remembered
 * page. It then smooth-scrolls there and reports page changes.
 */
package lib.recyclerview.helper;

import android.support.v7.widget.RecyclerView;

/**
 * 让RecyclerView按整页滚动: 一页为RecyclerView的宽(横向)或高(纵向)。
 * 松手时滚到最近的一页, 快速滑动时翻到前/后一页, 页码改变时通知监听器
 */
public class PagingScrollHelper {

    public interface OnPageChangeListener {
        void onPageChange(int index);
    }

    private RecyclerView mRecyclerView;
    private OnPageChangeListener mListener;
    /**
     * Page the helper believes is shown; only snap and setCurrentPage change it, and fling steps
     * start from it.
     */
    private int mPage;

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                snap(isVertical() ? velocityY : velocityX);
                // Returning true consumes the fling, so the RecyclerView starts no fling of its
                // own and the scroll comes only from snap.
                return true;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Every stop, including the end of snap's own smooth scroll, runs snap(0); once
                // aligned, the distance is 0 and nothing more scrolls.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    snap(0);
            }
        });
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * 列表已被其他方式移到index页时设置当前页, 不通知监听器
     */
    public void setCurrentPage(int index) {
        mPage = index;
    }

    private boolean isVertical() {
        return mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager().canScrollVertically();
    }

    /**
     * velocity不为0时翻到前/后一页, 否则滚到最近的一页
     * Example: width 500, offset 800 and no fling snap to page 2 (offset 1000); with a list
     * 2300 wide the last page, page 4, sits at the end (offset 1800).
     */
    private void snap(int velocity) {
        final boolean vertical = isVertical();
        final int size = vertical ? mRecyclerView.getHeight() : mRecyclerView.getWidth();
        if (size == 0)
            return;
        final int offset = vertical ? mRecyclerView.computeVerticalScrollOffset() : mRecyclerView.computeHorizontalScrollOffset();
        final int range = vertical ? mRecyclerView.computeVerticalScrollRange() : mRecyclerView.computeHorizontalScrollRange();
        // 最后一页可能不满, 它的位置是列表末尾
        final int end = Math.max(0, range - size);
        // Index of the last page, ceiling(range / size) - 1: range 2300 and size 500 give 4.
        final int last = Math.max(0, (range + size - 1) / size - 1);
        // A fling steps from the remembered page, not from the offset, so it moves at most one
        // page from mPage after clamping.
        int page = velocity > 0 ? mPage + 1 : mPage - 1;
        if (velocity == 0) {
            page = 0;
            for (int p = 1; p <= last; p++)
                if (Math.abs(Math.min(p * size, end) - offset) < Math.abs(Math.min(page * size, end) - offset))
                    page = p;
        }
        page = Math.max(0, Math.min(page, last));
        final int distance = Math.min(page * size, end) - offset;
        final int direction = Integer.signum(distance);
        // The canScroll check skips the scroll when the list is already at that edge.
        if (distance != 0 && (vertical ? mRecyclerView.canScrollVertically(direction) : mRecyclerView.canScrollHorizontally(direction)))
            mRecyclerView.smoothScrollBy(vertical ? 0 : distance, vertical ? distance : 0);
        if (page != mPage) {
            mPage = page;
            if (mListener != null)
                mListener.onPageChange(page);
        }
    }
}
