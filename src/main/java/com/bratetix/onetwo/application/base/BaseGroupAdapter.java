package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A list adapter whose items fall into groups: items with the same header id in a row form one
 * group. A group header, made by createGroupItemView/createGroupHolder and bound with the group's
 * first position, is drawn above each group, and the header of the top group sticks to the top
 * of the list until the next one pushes it up.
 */
public abstract class BaseGroupAdapter<T> extends BaseAdapter<T, RecyclerView.ViewHolder> {
    private final GroupDecoration decoration = new GroupDecoration();

    public BaseGroupAdapter(Context context, ArrayList<T> datas) {
        super(context, datas);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                decoration.headers.clear();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                decoration.headers.clear();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                decoration.headers.clear();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                decoration.headers.clear();
            }
        });
    }

    public abstract View createGroupItemView(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder createGroupHolder(ViewGroup parent, View itemView, int viewType);

    /**
     * Binds the header of the group that starts at position.
     */
    public abstract void bindGroupHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * The key of the group the item at position belongs to.
     */
    public abstract String getHeaderString(int position);

    public long getHeaderId(int position) {
        return getHeaderString(position).hashCode();
    }

    /**
     * Whether the item at position may carry its group's header; the header goes above the first
     * such item of the group.
     */
    public boolean showHeader(int position) {
        return true;
    }

    private boolean isGroupStart(int position) {
        if (!showHeader(position)) {
            return false;
        }
        long id = getHeaderId(position);
        for (int p = position - 1; p >= 0 && getHeaderId(p) == id; p--) {
            if (showHeader(p)) {
                return false;
            }
        }
        return true;
    }

    private int groupStart(int position) {
        long id = getHeaderId(position);
        while (position > 0 && getHeaderId(position - 1) == id) {
            position--;
        }
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(decoration);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    private class GroupDecoration extends RecyclerView.ItemDecoration {
        /**
         * Measured header views by header id, dropped whenever the data changes.
         */
        final LongSparseArray<RecyclerView.ViewHolder> headers = new LongSparseArray<>();

        private View getHeader(RecyclerView parent, int start) {
            long id = getHeaderId(start);
            RecyclerView.ViewHolder holder = headers.get(id);
            if (holder == null) {
                holder = createGroupHolder(parent, createGroupItemView(parent, 0), 0);
                bindGroupHolder(holder, start);
                View view = holder.itemView;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                if (lp != null && lp.height > 0) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
                }
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                // A list measured before it has a width would keep a header of width 0.
                if (width > 0) {
                    headers.put(id, holder);
                }
            }
            return holder.itemView;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION && isGroupStart(position)) {
                outRect.top = getHeader(parent, position).getHeight();
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int count = parent.getChildCount();
            if (count == 0) {
                return;
            }
            View first = parent.getChildAt(0);
            int firstPosition = parent.getChildAdapterPosition(first);
            if (firstPosition == RecyclerView.NO_POSITION) {
                return;
            }
            long topId = getHeaderId(firstPosition);
            int left = parent.getPaddingLeft();
            // Headers of the groups starting below the top group sit right above their first item.
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && getHeaderId(position) != topId && isGroupStart(position)) {
                    View header = getHeader(parent, position);
                    drawHeader(c, header, left, (int) (child.getTop() + child.getTranslationY()) - header.getHeight());
                }
            }
            // The top group's header sticks to the top, pushed up by the next group's header.
            int start = groupStart(firstPosition);
            if (!showHeader(start)) {
                return;
            }
            View header = getHeader(parent, start);
            int top = parent.getPaddingTop();
            if (start == firstPosition) {
                top = Math.max(top, first.getTop() - header.getHeight());
            }
            for (int i = 1; i < count; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && getHeaderId(position) != topId && isGroupStart(position)) {
                    int nextTop = child.getTop() - getHeader(parent, position).getHeight();
                    if (nextTop < top + header.getHeight()) {
                        top = nextTop - header.getHeight();
                    }
                    break;
                }
            }
            drawHeader(c, header, left, top);
        }

        private void drawHeader(Canvas c, View header, int left, int top) {
            c.save();
            c.translate(left, top);
            header.draw(c);
            c.restore();
        }
    }
}
