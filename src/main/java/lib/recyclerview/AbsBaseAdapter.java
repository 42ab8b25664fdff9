/*
 * Base RecyclerView adapter that builds each holder in two subclass steps, first the item View for
 * the view type and then its holder, and hands binding straight to afterBindViewHolder. It keeps
 * the Context and a header count for subclasses and offers a refresh that can be called from any
 * thread.
 */
package lib.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView适配器基类: 子类创建条目View和ViewHolder, 在afterBindViewHolder中绑定数据
 */
public abstract class AbsBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context mContext;
    /**
     * 头部条目数, 由子类在数据之前布局
     */
    protected final int mHeaders;

    public AbsBaseAdapter(Context context) {
        this(context, 0);
    }

    public AbsBaseAdapter(Context context, int headers) {
        this.mContext = context;
        this.mHeaders = headers;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // createItemView runs first, and its View is passed on together with the parent and the
        // view type.
        return createViewHolder(parent, createItemView(parent, viewType), viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        afterBindViewHolder(holder, position);
    }

    /**
     * 在主线程刷新, 供网络回调等其他线程调用
     */
    public void notifyDataSetChangedHandler() {
        // A Handler on the main Looper runs notifyDataSetChanged on the UI thread; even when
        // called from the main thread, the refresh happens later, after the current message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 创建viewType类型的条目View
     */
    public abstract View createItemView(ViewGroup parent, int viewType);

    /**
     * 为createItemView创建的View生成ViewHolder
     */
    protected abstract VH createViewHolder(ViewGroup parent, View view, int viewType);

    /**
     * 绑定position位置的数据
     */
    protected abstract void afterBindViewHolder(VH holder, int position);
}
