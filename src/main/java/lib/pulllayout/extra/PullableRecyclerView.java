/*
 * A RecyclerView that decides whether a pull is possible from the adapter positions its layout
 * manager reports as visible. A head pull needs the first item fully shown with its top edge at or
 * below the view's top. A foot pull needs the last adapter item fully shown with its bottom within
 * the measured height. Four helpers read the first or last, visible or completely visible,
 * position from a linear or staggered grid manager, and return 0 for any other manager or none. A
 * missing or empty adapter permits both pulls.
 */
package lib.pulllayout.extra;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import lib.pulllayout.PullLayout.Pullable;

/**
 * 可下拉的RecyclerView类,继承自RecyclerView类
 */
public class PullableRecyclerView extends RecyclerView implements Pullable {

    //*************方法*************//

    public PullableRecyclerView(Context context) {
        super(context);
    }

    public PullableRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canPullHead() {
        if (getAdapter() != null && getAdapter().getItemCount() != 0) {
            // A result of 0, or -1 when no item is fully visible, passes the first test. The top
            // of child 0 being >= 0 then confirms nothing is cut off above.
            if (getFirstCompleteVisiblePosition() <= 0 && getChildAt(0).getTop() >= 0)
                // 第一个Item完全显示且在顶部,返回True
                return true;
            else
                return false;
        }
        else
            // 没数据的时候也可以下拉
            return true;
    }

    @Override
    public boolean canPullFoot() {
        // For a non-empty adapter, the child index is lastVisible minus firstVisible, counted
        // among attached children. For example, positions 3 to 9 give child 6, whose bottom must
        // be at most the measured height.
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            // 没数据的时候也可以上拉刷新
            return true;
        else if (getLastCompleteVisiblePosition() == getAdapter().getItemCount() - 1
                && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null// 当前的getChildAt()来父控件的子控件位置
                && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight())// 最底的子控件的Bottom小于等于measuredHeight
            // 这边可以准备开始滑动,可以够显示上拉时候的文字指示
            return true;
        else
            return false;
    }

    /**
     * 得到最后一个完全可见的Item的Position
     */
    public int getLastCompleteVisiblePosition() {

        final LayoutManager layoutManager = this.getLayoutManager();
        int lastVisibleItemPosition = 0;

        // A null or unrecognised manager matches no branch and leaves the starting value 0.
        if (layoutManager instanceof LinearLayoutManager)
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        else if (layoutManager instanceof GridLayoutManager)
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // The array is sized to the span count because the manager fills one slot per span.
            final int spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            final int[] into = new int[spanCount];
            // Each pass queries the manager for all spans into a new array and keeps only entry j,
            // so into ends up holding one last fully visible position per span.
            for (int j = 0; j < spanCount; j++)
                into[j] = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(new int[spanCount])[j];

            // 对位置进行冒泡排序,返回最靠后的一位
            for (int i = 0; i < spanCount; i++)
                for (int j = i + 1; j < spanCount; j++)
                    if (into[i] < into[j]) {
                        final int temp = into[i];
                        into[i] = into[j];
                        into[j] = temp;
                    }
            // The exchange sort is descending, so into[0] holds the largest position. Spans
            // reporting 7, 9 and 8 give 9.
            lastVisibleItemPosition = into[0];
        }
        return lastVisibleItemPosition;
    }

    /**
     * 1\得到最后一个可见Item的Position,没有画全也算
     * 2\使用getLayoutManger()来决定到底使用哪一个获取位子的方法
     */
    public int getLastVisiblePosition() {

        final LayoutManager layoutManager = this.getLayoutManager();
        int lastVisibleItemPosition = 0;

        // This uses the same dispatch as the completely visible version, but partly drawn items
        // count. The result can therefore be one item past it when the bottom item is cut off.
        if (layoutManager instanceof LinearLayoutManager)
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        else if (layoutManager instanceof GridLayoutManager)
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final int spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            final int[] into = new int[spanCount];
            // There is one query per span, keeping entry j each time. The exchange sort below then
            // leaves the greatest position in into[0].
            for (int j = 0; j < spanCount; j++)
                into[j] = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(new int[spanCount])[j];

            // 对位置进行冒泡排序,返回最靠后的一位
            for (int i = 0; i < spanCount; i++)
                for (int j = i + 1; j < spanCount; j++)
                    if (into[i] < into[j]) {
                        final int temp = into[i];
                        into[i] = into[j];
                        into[j] = temp;
                    }
            lastVisibleItemPosition = into[0];
        }
        return lastVisibleItemPosition;
    }

    /**
     * 1\得到第一个完全可见的Item的Position
     * 2\使用getLayoutManger()来决定到底使用哪一个获取位子的方法
     */
    public int getFirstCompleteVisiblePosition() {

        final LayoutManager layoutManager = this.getLayoutManager();
        int firstVisibleItemPosition = 0;

        if (layoutManager instanceof LinearLayoutManager)
            firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        else if (layoutManager instanceof GridLayoutManager)
            firstVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final int spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            final int[] into = new int[spanCount];
            // Only span 0's entry is read. The other spans' first completely visible positions are
            // not compared.
            firstVisibleItemPosition = ((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(into)[0];
        }
        return firstVisibleItemPosition;
    }

    /**
     * 1\得到第一个可见Item的Position
     * 2\使用getLayoutManger()来决定到底使用哪一个获取位子的方法
     */
    public int getFirstVisiblePosition() {

        final LayoutManager layoutManager = this.getLayoutManager();
        int firstVisibleItemPosition = 0;

        if (layoutManager instanceof LinearLayoutManager)
            firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        else if (layoutManager instanceof GridLayoutManager)
            firstVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final int spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            final int[] into = new int[spanCount];
            // Like the completely visible lookup, this returns the first span's value as it
            // stands.
            firstVisibleItemPosition = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(into)[0];
        }
        return firstVisibleItemPosition;
    }

}
