package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;

import lib.pulllayout.PullLayout.Pullable;
import lib.recyclerview.LibRecyclerView;

/**
 * RecyclerView that tells the pull layout when pulling the header or footer is allowed.
 */
public class MyRecyclerView extends LibRecyclerView implements Pullable {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inside a scroll view the height comes unspecified with the space left as a hint, and the
     * layout manager would fill only that much; the hint is dropped (as before Android 6.0), so a
     * wrap_content list there lays out all its items.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public boolean canPullHead() {
        try {
            // An empty or adapterless list can be pulled both ways.
            if (getAdapter() == null || getAdapter().getItemCount() == 0) {
                return true;
            }
            // A header pull is only allowed when the first item is fully visible and not scrolled
            // above the top.
            if (getFirstCompleteVisiblePosition() > 0 || getChildAt(0).getTop() < 0) {

                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public boolean canPullFoot() {
        try {
            if (getAdapter() == null || getAdapter().getItemCount() == 0) {
                return true;
            }

            // A footer pull needs the last item fully visible with its bottom inside the measured
            // height.
            if (getLastCompleteVisiblePosition() != getAdapter().getItemCount() - 1 || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) == null || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() > getMeasuredHeight()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scrolls so that the item at position sits offset px below the top, through the layout
     * manager (linear, grid or staggered); any other manager just scrolls it into view.
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, offset);
        } else if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(position, offset);
        } else {
            scrollToPosition(position);
        }
    }
}
