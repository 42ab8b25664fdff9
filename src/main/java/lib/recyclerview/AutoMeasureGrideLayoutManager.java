/*
 * A grid layout manager that turns on auto-measure in every constructor and reports that neither
 * axis can scroll. The RecyclerView using it therefore takes its size from its children and does
 * not scroll on its own.
 */
package lib.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * GridLayoutManager
 */
public class AutoMeasureGrideLayoutManager extends GridLayoutManager {

    public AutoMeasureGrideLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Set once the superclass constructor has run. The same call ends all three constructors,
        // so no way of building the manager skips it.
        this.setAutoMeasureEnabled(true);
    }

    public AutoMeasureGrideLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.setAutoMeasureEnabled(true);
    }

    public AutoMeasureGrideLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        this.setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        //禁止RecyclerView的上下滚动
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        //禁止RecyclerView的左右水平滚动
        return false;
    }
}
