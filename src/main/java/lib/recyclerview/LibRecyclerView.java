/*
 * Reports the first and last visible or completely visible adapter positions for whatever support
 * layout manager is set. Linear and grid managers answer directly, staggered grids report one
 * position per span that is reduced to one number, and any other manager, or none, gives 0.
 */
package lib.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * RecyclerView with the first/last visible positions of any of the support layout managers
 * (0 for another one). For a staggered grid the first is the smallest and the last the largest
 * over all spans.
 */
public class LibRecyclerView extends RecyclerView {

    public LibRecyclerView(Context context) {
        super(context);
    }

    public LibRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LibRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 第一个可见Item的Position,没有画全也算
     */
    public int getFirstVisiblePosition() {
        final LayoutManager lm = getLayoutManager();
        // The support GridLayoutManager extends LinearLayoutManager, so grids are handled by this
        // branch too.
        if (lm instanceof android.support.v7.widget.LinearLayoutManager)
            return ((android.support.v7.widget.LinearLayoutManager) lm).findFirstVisibleItemPosition();
        if (lm instanceof StaggeredGridLayoutManager)
            return min(((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null));
        // Also reached when no layout manager is set, since instanceof is false for null.
        return 0;
    }

    /**
     * 第一个完全可见的Item的Position
     */
    public int getFirstCompleteVisiblePosition() {
        final LayoutManager lm = getLayoutManager();
        if (lm instanceof android.support.v7.widget.LinearLayoutManager)
            return ((android.support.v7.widget.LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        if (lm instanceof StaggeredGridLayoutManager)
            return min(((StaggeredGridLayoutManager) lm).findFirstCompletelyVisibleItemPositions(null));
        return 0;
    }

    /**
     * 最后一个可见Item的Position,没有画全也算
     */
    public int getLastVisiblePosition() {
        final LayoutManager lm = getLayoutManager();
        if (lm instanceof android.support.v7.widget.LinearLayoutManager)
            return ((android.support.v7.widget.LinearLayoutManager) lm).findLastVisibleItemPosition();
        if (lm instanceof StaggeredGridLayoutManager)
            return max(((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null));
        return 0;
    }

    /**
     * 最后一个完全可见的Item的Position
     */
    public int getLastCompleteVisiblePosition() {
        final LayoutManager lm = getLayoutManager();
        if (lm instanceof android.support.v7.widget.LinearLayoutManager)
            return ((android.support.v7.widget.LinearLayoutManager) lm).findLastCompletelyVisibleItemPosition();
        if (lm instanceof StaggeredGridLayoutManager)
            return max(((StaggeredGridLayoutManager) lm).findLastCompletelyVisibleItemPositions(null));
        return 0;
    }

    /**
     * 跳过没有Item的列(NO_POSITION)
     */
    private static int min(int[] positions) {
        // Spans with no visible item report NO_POSITION and are skipped; e.g. {NO_POSITION, 5, 3}
        // gives 3, and an array of only NO_POSITION gives NO_POSITION.
        int result = NO_POSITION;
        for (int p : positions)
            if (p != NO_POSITION && (result == NO_POSITION || p < result))
                result = p;
        return result;
    }

    /**
     * NO_POSITION is -1, below any real position, so empty spans lose without a check: {-1, 4, 7}
     * gives 7, and all -1 gives -1.
     */
    private static int max(int[] positions) {
        int result = NO_POSITION;
        for (int p : positions)
            result = Math.max(result, p);
        return result;
    }
}
