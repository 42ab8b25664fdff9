/*
 * Wraps an item list for a RecyclerView adapter. The item count comes from the list's size.
 * Position lookups clamp past-the-end indexes to the last item. The header count is handed to the
 * superclass untouched.
 */
package lib.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public abstract class AbsBaseDataAdapter<VH extends RecyclerView.ViewHolder, T> extends AbsBaseAdapter<VH> {

    /**
     * Stored as passed, without a copy, so later changes to the caller's list show here. A null
     * list counts as zero items.
     */
    private ArrayList<T> mDatas;

    public AbsBaseDataAdapter(Context context, ArrayList<T> datas) {
        super(context);
        this.mDatas = datas;
    }

    public AbsBaseDataAdapter(Context context, int headers, ArrayList<T> datas) {
        super(context, headers);
        this.mDatas = datas;
    }

    /**
     * 获取数据源
     */
    public ArrayList<T> getDatas() {
        return mDatas;
    }

    /**
     * 获取数据源中指定位置的值，越界时返回最后一项
     */
    public T getItem(int position) {
        T result = null;
        final int count = this.getItemCount();
        if (count == 0) {
            result = null;
        } else if (position > count - 1) {
            result = mDatas.get(count - 1);
        } else {
            result = mDatas.get(position);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

}
