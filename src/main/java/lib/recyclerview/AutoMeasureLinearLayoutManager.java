/*
 * A linear layout manager that turns on auto-measure in every constructor and reports both axes as
 * non-scrollable. The attached RecyclerView then sizes itself to its items and stays fixed.
 */
package lib.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * LinearLayoutManager
 */
public class AutoMeasureLinearLayoutManager extends LinearLayoutManager {

    public AutoMeasureLinearLayoutManager(Context context) {
        super(context);
        // Set once the superclass setup has run, and repeated in each of the three constructors,
        // so auto-measure is on however the manager is created.
        this.setAutoMeasureEnabled(true);
    }

    public AutoMeasureLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.setAutoMeasureEnabled(true);
    }

    public AutoMeasureLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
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
