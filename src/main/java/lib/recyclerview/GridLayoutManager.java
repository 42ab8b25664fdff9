/*
 * Support-library GridLayoutManager under this package, whose constructors only forward to the
 * matching parent ones; because it still extends the support LinearLayoutManager, LibRecyclerView
 * treats it as linear.
 */
package lib.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * GridLayoutManager of the support library, under this package's name
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
