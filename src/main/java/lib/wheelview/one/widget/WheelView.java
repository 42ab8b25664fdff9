/*
 * Turns a ListView into a wheel showing wheelSize rows of fixed height. The rows adapter pads
 * wheelSize / 2 blank rows above and below the data, so the row at the top of the list is the data
 * item in the middle. When scrolling stops, the list snaps to a whole row and the centred item is
 * selected, which notifies the listener and may refill a joined wheel. data is shared with the
 * TextWheelAdapter that draws each row.
 */
package lib.wheelview.one.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.wheelview.one.adapter.TextWheelAdapter;

/**
 * 滚轮选择控件: 显示wheelSize行, 中间一行为选中项; 停止滚动时对齐到整行并通知选中项,
 * 可联动另一个滚轮(join/joinDatas)
 */
public class WheelView<T> extends ListView {

    /**
     * 滚轮样式
     */
    public static class WheelViewStyle {
        public int backgroundColor = Color.TRANSPARENT;
        public int textColor = 0xFF999999;
        public int selectedTextColor = 0xFF333333;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private static final int LINE_COLOR = 0xFFE5E5E5;

    private int wheelSize = 3;
    /**
     * Fixed row height, 40dp in pixels, used for layout, snapping and the frame lines.
     */
    private int itemHeight;
    private List<T> data = new ArrayList<>();
    private TextWheelAdapter<T> wheelAdapter;
    private int selection;
    private WheelViewStyle style = new WheelViewStyle();
    private OnWheelItemSelectedListener<T> listener;
    private WheelView joinedWheel;
    private Map<T, ? extends List> joinDatas;
    private Paint linePaint = new Paint();

    /**
     * 上下各补wheelSize / 2个空行, 让首尾项也能停在中间
     */
    private final BaseAdapter rows = new BaseAdapter() {
        @Override
        public int getCount() {
            // E.g. 5 items and wheelSize 3 give 5 + 2 = 7 rows, with one blank row above and one
            // below; the count is zero until a TextWheelAdapter is set.
            return wheelAdapter == null ? 0 : data.size() + wheelSize - 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // A separate type keeps blank padding views from being recycled into bindView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int index = position - wheelSize / 2;
            // E.g. with wheelSize 3, row 0 maps to index -1 and is blank.
            return index < 0 || index >= data.size() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = position - wheelSize / 2;
            View view;
            if (getItemViewType(position) == 1) {
                view = convertView != null ? convertView : new View(getContext());
            } else {
                view = wheelAdapter.bindView(index, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(index == selection ? style.selectedTextColor : style.textColor);
                }
            }
            // Every row gets exactly itemHeight, so scroll offsets count whole rows.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            return view;
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        setDivider(null);
        setDividerHeight(0);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setAdapter(rows);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    // top is how far the first row is pushed up; e.g. itemHeight 120 and top -80
                    // scroll 40 on to the next row, while top -30 scrolls 30 back.
                    int top = getChildAt(0).getTop();
                    if (top == 0) {
                        // With the first row flush, the first visible position is the data index
                        // in the middle, because of the top padding.
                        int index = getFirstVisiblePosition();
                        if (index != selection && index < data.size()) {
                            select(index);
                        }
                    } else {
                        // Snaps to the nearer row; the next idle state then reports it.
                        smoothScrollBy(-top > itemHeight / 2 ? itemHeight + top : top, 100);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (getChildCount() == 0) {
                    return;
                }
                // The centre moves one row on once the first row is over half hidden; each child's
                // data index is its position minus the top padding, and the one equal to the
                // centre is coloured as selected.
                int center = firstVisibleItem + (-getChildAt(0).getTop() > itemHeight / 2 ? 1 : 0);
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(firstVisibleItem + i - wheelSize / 2 == center
                                ? style.selectedTextColor : style.textColor);
                    }
                }
            }
        });
    }

    /**
     * 显示的行数, 取奇数
     */
    public void setWheelSize(int wheelSize) {
        this.wheelSize = wheelSize;
        // Row count and measured height both depend on wheelSize, so rows are recounted and layout
        // is redone.
        rows.notifyDataSetChanged();
        requestLayout();
    }

    public void setWheelAdapter(TextWheelAdapter<T> adapter) {
        this.wheelAdapter = adapter;
        adapter.setData(data);
        rows.notifyDataSetChanged();
    }

    /**
     * 替换数据; 原选中位置超出新数据时回到第一项
     */
    public void setWheelData(List<T> list) {
        data = list != null ? list : new ArrayList<T>();
        if (wheelAdapter != null) {
            wheelAdapter.setData(data);
        }
        if (selection >= data.size()) {
            selection = 0;
        }
        rows.notifyDataSetChanged();
        // The list's own setSelection scrolls without selecting, so no listener runs here; e.g.
        // wheelSize 3 and selection 2 put rows 2 to 4 on screen, which are data 1 to 3, with 2 in
        // the middle.
        super.setSelection(selection);
    }

    /**
     * 选中第position项并滚到中间
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Selects and notifies even when position is already selected, while out-of-range
        // positions only scroll.
        if (position >= 0 && position < data.size()) {
            select(position);
        }
    }

    public T getSelectionItem() {
        return selection < data.size() ? data.get(selection) : null;
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
        setBackgroundColor(style.backgroundColor);
        rows.notifyDataSetChanged();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    /**
     * 联动的滚轮: 本滚轮选中项变化时, 它换成joinDatas中该项对应的数据
     */
    public void join(WheelView wheelView) {
        this.joinedWheel = wheelView;
    }

    public void joinDatas(Map<T, ? extends List> joinDatas) {
        this.joinDatas = joinDatas;
    }

    private void select(int index) {
        selection = index;
        rows.notifyDataSetChanged();
        if (listener != null) {
            // The listener runs before the joined wheel is refilled.
            listener.onItemSelected(index, data.get(index));
        }
        if (joinedWheel != null && joinDatas != null) {
            // The joined wheel gets the list mapped to the selected item, or an empty list when
            // there is none; if that list is not empty, its own select then runs for item 0, so
            // joins can chain.
            joinedWheel.setWheelData(joinDatas.get(data.get(index)));
            joinedWheel.setSelection(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to wheelSize rows whatever the parent allows, e.g. 3 rows of 40dp give
        // 120dp.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * wheelSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Two lines frame the selected row in the middle.
        float top = itemHeight * (wheelSize / 2);
        // The lines sit wheelSize / 2 rows down and one row lower, e.g. at 1 and 2 row heights for
        // wheelSize 3.
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }
}
