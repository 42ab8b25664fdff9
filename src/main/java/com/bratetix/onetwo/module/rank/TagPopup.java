/*
 * A selectable list of gift tags shown as a popup, filling the full width and half the height.
 * bindContentView finds the outer layout and the RecyclerView. bindViews then attaches a
 * TagAdapter over the list held in tags, so it relies on those views already being found. Tapping
 * a row reports its position to the TagSelectListener and closes the popup, and tapping the outer
 * layout only closes it. setTags may run before or after the popup is built, and the list it fills
 * is the same one the adapter reads.
 */
package com.bratetix.onetwo.module.rank;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.abs.AbsPopup;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.pojo.rank.Tag;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.LinearLayoutManager;

public class TagPopup extends AbsPopup {

    private TagSelectListener listener;
    private ArrayList<Tag> tags;
    private MyRecyclerView tagList;
    private TagAdapter tagAdapter;
    private LinearLayout parentLayout;
    private HashMap<Integer, TagClickListener> itemListeners;

    public TagPopup(Context context) {
        super(context);
    }

    @Override
    public void beforeCreatePopup() {
        // These are fractions, so 1.0 and 0.5 mean full width and half height, and they are set
        // before the popup is built.
        setWidthPercent(1.0f);
        setHeightPercent(0.5f);
    }

    @Override
    protected void initLayout() {
        setLayoutId(R.layout.pop_rank_tag);
    }

    @Override
    protected void onPopupCreated() {

    }

    @Override
    protected void onAfterCreate() {
        // Tapping the outer layout only dismisses the popup, while item taps dismiss it through
        // TagClickListener after reporting a selection.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void bindViews() {
        // setTags may already have handed over a list; if not, an empty one is made so that the
        // adapter has a list for later setTags calls to fill in place.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        tagList.setLayoutManager(new LinearLayoutManager(getContext()));
        tagAdapter = new TagAdapter(getContext(), tags);
        tagList.setAdapter(tagAdapter);
    }

    @Override
    protected void bindContentView(View contentView) {
        parentLayout = (LinearLayout) contentView.findViewById(R.id.parentLL);
        tagList = (MyRecyclerView) contentView.findViewById(R.id.rv_tags);
    }

    public void setTags(ArrayList<Tag> tags) {
        // The first call, before bindViews, keeps the caller's list itself, and the adapter later
        // shares it. Later calls copy the contents into the list the adapter already holds, so its
        // reference stays valid, and then they redraw.
        if (this.tags == null) {
            this.tags = tags;
        } else {
            // If the same list is passed again, clear() would empty the source before addAll,
            // leaving nothing, so the copy is skipped and only the redraw runs.
            if (this.tags != tags) {
                this.tags.clear();
                this.tags.addAll(tags);
            }
            tagAdapter.notifyDataSetChanged();
        }
    }

    public void setOnTagSelectListener(TagSelectListener listener) {
        this.listener = listener;
    }

    /**
     * This fills item_rank_tag_list rows with each Tag's gift_name, in list order.
     */
    private class TagAdapter extends BaseAdapter {


        public TagAdapter(Context context, ArrayList<Tag> dlist) {
            super(context, dlist);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_tag_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View item, int viewType) {
            return createTagHolder(parent, item, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTag((TagViewHolder) holder, position);
        }

        protected TagViewHolder createTagHolder(ViewGroup parent, View item, int viewType) {

            return new TagViewHolder(item);
        }

        protected void bindTag(TagViewHolder holder, int position) {
            Tag tag = (Tag) getItem(position);
            holder.tagName.setText(tag.gift_name);
            // The listener comes from a cache keyed by position, so rebinding a recycled row
            // reuses the same object for that position.
            holder.itemView.setOnClickListener(getItemListener(position));
        }
    }

    private class TagViewHolder extends RecyclerView.ViewHolder {

        public TextView tagName;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.tagName = (TextView) itemView.findViewById(R.id.tv_tag);


        }
    }

    /**
     * The map is created lazily, and a position's listener is made on its first bind and then
     * kept.
     */
    private TagClickListener getItemListener(int position) {
        if (itemListeners == null) {
            itemListeners = new HashMap<>();
        }
        TagClickListener listener = itemListeners.get(position);
        if (listener == null) {
            listener = new TagClickListener(position);
            itemListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListeners() {
        if (itemListeners != null) {
            itemListeners.clear();
        }
    }

    /**
     * Only the row position is reported, so the caller maps it back to its own list; that is why
     * setTags keeps the popup's list in the caller's order. The popup is dismissed whether or not
     * a listener is set.
     */
    private class TagClickListener implements View.OnClickListener {
        private int position;

        public TagClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onTagSelected(position);
            }
            dismiss();
        }
    }

    public interface TagSelectListener {
        void onTagSelected(int position);
    }
}
