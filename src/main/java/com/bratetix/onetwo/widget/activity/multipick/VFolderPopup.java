/*
 * Shows the activity's video folders in a popup list, one row per VFolder with its name and a
 * status icon visible only when isselected is set. bindViews hands the list given to setFolders to
 * a new adapter, so setFolders must come first; MultiVideoPickActivity passes its mFolders list
 * and refills it in place. Tapping a row reports that row's folder to the VFolderSelectListener,
 * redraws the rows and dismisses the popup. setHeight works before or after the views are bound,
 * and clearItemListeners drops the cached row listeners.
 */
package com.bratetix.onetwo.widget.activity.multipick;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.LinearLayoutManager;

public class VFolderPopup extends BaseView {

    /**
     * Height in pixels for the folder list, kept so bindViews can apply a height set before the
     * list view existed.
     */
    private int listHeight;
    private MyRecyclerView recyclerView;
    private ArrayList<VFolder> folders;
    private VFolderAdapter adapter;
    private VFolderSelectListener listener;
    private HashMap<Integer, VFolderClickListener> itemListeners;

    public VFolderPopup(Context context) {
        super(context);
    }

    @Override
    protected void initLayout() {
        setLayoutId(R.layout.pop_multipick_folder);
    }

    @Override
    protected void bindContentView(View view) {
        recyclerView = (MyRecyclerView) view.findViewById(R.id.rv_folder);
    }

    @Override
    public void beforeCreatePopup() {
        super.beforeCreatePopup();
        setWidthPercent(1f);
    }

    @Override
    protected void bindViews() {
        // Without a prior setFolders call the adapter gets an empty list instead of null.
        if (folders == null) {
            folders = new ArrayList<>();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VFolderAdapter(getContext(), folders);
        recyclerView.setAdapter(adapter);
        // Applies the height stored by setHeight, which is 0 if setHeight was never called.
        recyclerView.getLayoutParams().height = listHeight;
    }

    @Override
    public void setHeight(int height) {
        listHeight = height;
        // recyclerView is null until bindContentView runs, so an early call only stores the value
        // and bindViews applies it later.
        if (recyclerView != null) {
            recyclerView.getLayoutParams().height = height;
        }
    }

    public void setFolders(ArrayList<VFolder> folders) {
        this.folders = folders;
    }

    private class VFolderAdapter extends BaseAdapter {

        public VFolderAdapter(Context context, ArrayList<VFolder> dataSet) {
            super(context, dataSet);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_multipick_folder, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View layout, int viewType) {
            return createFolderHolder(parent, layout, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFolder((VFolderViewHolder) holder, position);
        }

        protected VFolderViewHolder createFolderHolder(ViewGroup parent, View layout, int viewType) {
            return new VFolderViewHolder(layout);
        }

        protected void bindFolder(VFolderViewHolder holder, int position) {
            VFolder folder = (VFolder) getItem(position);
            // INVISIBLE rather than GONE keeps the icon's space, so every row lays out alike.
            if (folder.isselected) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.INVISIBLE);
            }
            holder.nameView.setText(folder.name);
            // The listener comes from the per-position cache, so rebinding a row reuses the same
            // listener object.
            holder.itemView.setOnClickListener(getItemListener(position, folder));
        }
    }

    private class VFolderViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView statusView;

        public VFolderViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_folder);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
        }
    }

    private class VFolderClickListener implements View.OnClickListener {

        private VFolder folder;

        public VFolderClickListener(VFolder folder) {
            this.folder = folder;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the tap only dismisses. The rows are redrawn after the listener
            // runs so the status icons show the isselected flags it set.
            if (listener != null) {
                listener.onFolderSelected(folder);
                adapter.notifyDataSetChanged();
            }
            dismiss();
        }
    }

    public void setOnFolderSelectListener(VFolderSelectListener l) {
        this.listener = l;
    }

    public interface VFolderSelectListener {
        void onFolderSelected(VFolder folder);
    }

    /**
     * Listeners are cached by adapter position in a lazily created map. A cached listener is
     * returned unchanged, keeping the folder it was created with, until clearItemListeners empties
     * the map and the next bind creates a fresh one.
     */
    private VFolderClickListener getItemListener(int position, VFolder folder) {
        if (itemListeners == null) {
            itemListeners = new HashMap<>();
        }
        VFolderClickListener listener = itemListeners.get(position);
        if (listener == null) {
            listener = new VFolderClickListener(folder);
            itemListeners.put(position, listener);
        }
        return listener;
    }

    public void clearItemListeners() {
        if (itemListeners != null) {
            itemListeners.clear();
        }
    }
}
