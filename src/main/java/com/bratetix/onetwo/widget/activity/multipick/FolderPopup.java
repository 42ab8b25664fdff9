/*
 * Shows a list of PFolder entries in a popup, one row per folder with its name and a status icon
 * that is visible only when the folder's isselected flag is set. bindViews hands the list given to
 * setFolders to a new adapter, so that list must be set first; a later setFolders call does not
 * reach the existing adapter. Tapping a row hands that row's folder to the registered
 * PFolderSelectListener, redraws the rows and dismisses the popup. The list height can be set
 * before or after the views are bound.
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

public class FolderPopup extends BaseView {

    /**
     * Height in pixels for the folder list. It is stored so bindViews can apply a height that was
     * set before the list view existed.
     */
    private int listHeight;
    private MyRecyclerView recyclerView;
    private ArrayList<PFolder> folders;
    private FolderAdapter adapter;
    private PFolderSelectListener listener;
    private HashMap<Integer, FolderClickListener> itemListeners;

    public FolderPopup(Context context) {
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
        adapter = new FolderAdapter(getContext(),folders);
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

    public void setFolders(ArrayList<PFolder> folders) {
        this.folders = folders;
    }

    private class FolderAdapter extends BaseAdapter {

        public FolderAdapter(Context context, ArrayList<PFolder> dataSet) {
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
            bindFolder((FolderViewHolder) holder, position);
        }

        protected FolderViewHolder createFolderHolder(ViewGroup parent, View layout, int viewType) {
            return new FolderViewHolder(layout);
        }

        protected void bindFolder(FolderViewHolder holder, int position) {
            PFolder folder = (PFolder) getItem(position);
            // INVISIBLE rather than GONE keeps the icon's space, so selected and unselected rows
            // lay out alike.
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

    private class FolderViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView statusView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_folder);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
        }
    }

    private class FolderClickListener implements View.OnClickListener {

        private PFolder folder;

        public FolderClickListener(PFolder folder) {
            this.folder = folder;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the tap only dismisses. Rows are redrawn after the listener runs
            // so the status icons reflect the isselected flags it changed.
            if (listener != null) {
                listener.onFolderSelected(folder);
                adapter.notifyDataSetChanged();
            }
            dismiss();
        }
    }

    public void setOnFolderSelectListener(PFolderSelectListener l) {
        this.listener = l;
    }

    public interface PFolderSelectListener {
        void onFolderSelected(PFolder folder);
    }

    /**
     * Listeners are cached by adapter position in a lazily created map. A cached listener is
     * returned as is, keeping the folder it was created with, until clearItemListeners empties the
     * map and the next bind creates a fresh one.
     */
    private FolderClickListener getItemListener(int position, PFolder folder) {
        if (itemListeners == null) {
            itemListeners = new HashMap<>();
        }
        FolderClickListener listener = itemListeners.get(position);
        if (listener == null) {
            listener = new FolderClickListener(folder);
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
