/*
 * Fetches a list of tags from the server each time the dialog is shown and lets the user pick one,
 * reporting its name and id to a TagSelectListener. onShow registers with EventBus and starts the
 * request; the response refills the shared tags list in place and posts a TagListEvent, whose
 * MAIN-thread subscriber tells the adapter to redraw. The dialog unregisters from EventBus in
 * onDismiss, so the register/unregister pair follows each show and dismiss. A row tap reports the
 * tag and dismisses the dialog, which in turn ends that EventBus registration.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.common.TagItem;
import com.bratetix.onetwo.pojo.common.TagResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TagListDialog extends BaseDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    private MyRecyclerView listView;
    /**
     * The same list is handed to the adapter in initAdapter, and requestTags later clears and
     * refills it rather than replacing it.
     */
    private ArrayList<TagItem> tags;
    private TagAdapter adapter;
    /**
     * Created lazily on the first request and reused for every later post.
     */
    private TagListEvent tagEvent;
    private TagSelectListener listener;

    public TagListDialog(@NonNull Context context) {
        super(context);
    }

    public TagListDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected TagListDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_startshow_taglist);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        initAdapter();
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);

        // Unlike the other dialogs here, this passes a non-zero second value as well as the first.
        applyLayout(0.75f, 0.45f, Gravity.CENTER);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        listView = (MyRecyclerView) findViewById(R.id.rv_taglist);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // Show and dismiss callbacks go to this dialog itself, which ties the EventBus
        // registration to each time it is shown.
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Registering before requestTags makes sure the subscriber is in place when the response
        // posts its event.
        EventBus.getDefault().register(this);
        requestTags();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pairs with the register in onShow; without it a later show would try to register the
        // same subscriber again.
        EventBus.getDefault().unregister(this);
    }

    private void initAdapter() {
        tags = new ArrayList<>();
        // Uses getActivity() for both the adapter and the layout manager, so it needs the dialog
        // to be attached to an activity.
        adapter = new TagAdapter(getActivity(), tags);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
    }

    private void requestTags() {
        if (tagEvent == null) {
            tagEvent = new TagListEvent();
        }
        // The query string is left empty and null is passed as the parameters, so the request
        // sends no arguments.
        String url = ApiEndpoints.API_BASE_URL + "w11/live/tag/list?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    TagResponse response = new Gson().fromJson(json, TagResponse.class);
                    // Only an api_code of "200" changes the list; any other code, or a parse
                    // failure caught below, leaves the current tags and view unchanged.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<TagItem> data = response.data;
                        // Clearing happens even when data is null or empty, so such a response
                        // ends with an empty list on screen after the event is posted.
                        tags.clear();
                        if (data != null && data.size() != 0) {
                            tags.addAll(data);
                        }
                        // Posting an event instead of calling the adapter here lets EventBus move
                        // notifyDataSetChanged onto the main thread through the MAIN subscriber.
                        EventBus.getDefault().post(tagEvent);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void onTagSelected(int position) {
        if (listener != null) {
            // position is the one captured when the row was bound, and it indexes the same tags
            // list the adapter shows.
            TagItem item = tags.get(position);
            listener.onTagSelected(item.name, item.id);
        }
        // Runs even without a listener; the dismiss then triggers onDismiss and unregisters from
        // EventBus.
        dismiss();
    }

    public void setListener(TagSelectListener listener) {
        this.listener = listener;
    }

    private class TagAdapter extends BaseAdapter {

        protected TagViewHolder createHolder(ViewGroup parent, View convertView, int viewType) {
            return new TagViewHolder(convertView);
        }

        /**
         * The click handler captures this bind's position, and the row's item is cast from the
         * adapter's own getItem.
         */
        protected void bindHolder(TagViewHolder holder, final int position) {
            TagItem item = (TagItem) getItem(position);
            holder.topicView.setText(item.name);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagSelected(position);
                }
            });
        }

        public TagAdapter(Context context, ArrayList<TagItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return inflater.inflate(R.layout.item_startshow_taglist, parent, false);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // BaseAdapter calls this hook after binding; the cast holds because createViewHolder
            // only ever builds TagViewHolder.
            bindHolder((TagViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return createHolder(parent, convertView, viewType);
        }
    }


    private class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView topicView;

        public TagViewHolder(View itemView) {
            super(itemView);
            // The topic TextView is looked up once per holder and reused whenever the row is bound
            // again.
            topicView = (TextView) itemView.findViewById(R.id.tv_topic);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagListChanged(TagListEvent event) {
        // tags is set in initAdapter, so this check only skips events that arrive before the
        // adapter exists.
        if (tags != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
