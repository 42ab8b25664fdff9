/*
 * Shows help: once created it opens the web help page in WebActivity and finishes, and it also
 * carries a native question list. In that list path, initList binds mQuestions to a HelpAdapter.
 * queryQuestions fetches the list, refills mQuestions through fixQuestions and posts the empty
 * QuestionListData event. onListChage receives that event on the main thread, hides the progress
 * indicator and redraws. The event is posted on success, on failure and after a parse error alike,
 * so a redraw follows every answered request. Row clicks open the question's URL through a per-id
 * cached ItemClickListener, and the feedback link opens FeedBackActivity.
 */
package com.bratetix.onetwo.module.setting.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseGroupAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.setting.QuestionCate;
import com.bratetix.onetwo.pojo.setting.QuestionData;
import com.bratetix.onetwo.pojo.setting.QuestionListResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 帮助与反馈
 */
public class HelpActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_feedback;
    private MyRecyclerView rv_questions;
    private HelpAdapter adapter;
    /**
     * Backing list handed to HelpAdapter in initList; queryQuestions clears and refills this same
     * object rather than replacing the reference.
     */
    private ArrayList<QuestionItem> mQuestions;
    /**
     * Click listeners keyed by question id, created lazily by addItemListener.
     */
    private HashMap<String, ItemClickListener> mQuestionListeners;
    /**
     * One empty instance reused as the event payload; it carries no data and only tells
     * onListChage that mQuestions may have changed.
     */
    private QuestionListData questionListData = new QuestionListData();

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle bundle) {
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Registering before super.onCreate means the subscriber is already in place for anything
        // the base class starts during creation; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(bundle);
    }


    // 直接打开网页版帮助页面，并关闭本页面
    @Override
    protected void afterOnCreate(Bundle bundle) {
        Intent intent = new Intent();
        // Unlike the feedback page, this URL carries no user token.
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "zww/help.php?testwx=1&from=android");
        WebActivity.startFrom(this, intent);
        finish();
    }

    @Override
    protected void onFindView(Bundle bundle) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_feedback = (TextView) findViewById(R.id.tv_feedback);
        rv_questions = (MyRecyclerView) findViewById(R.id.rv_questions);
    }

    @Override
    protected void onSetListener(Bundle bundle) {
        super.onSetListener(bundle);
        iv_back.setOnClickListener(this);
        tv_feedback.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_feedback:
                FeedBackActivity.startFrom(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before teardown keeps EventBus from holding this finishing activity or
        // delivering onListChage to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mQuestions = new ArrayList<>();
        adapter = new HelpAdapter(this, mQuestions);
        rv_questions.setLayoutManager(new LinearLayoutManager(this));
        rv_questions.setAdapter(adapter);

    }

    private void queryQuestions() {

        String url = ApiEndpoints.API_BASE_URL + "w11/help/list?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                // A failed request still posts the event, so the progress indicator is dismissed
                // and the unchanged list is redrawn.
                EventBus.getDefault().post(questionListData);
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    QuestionListResponse mQuestionListResponse = new Gson().fromJson(responseInfo, QuestionListResponse.class);
                    // The list is cleared only when api_code is "200"; any other code, for example
                    // "500", keeps the previous questions. A null api_code throws, is caught
                    // below, and also keeps them.
                    if (mQuestionListResponse.getApi_code().equals("200")) {
                        mQuestions.clear();
                        // If fixQuestions throws after the clear, for example on a question with a
                        // null type while categories are present, the catch leaves the list empty
                        // rather than restoring the old entries.
                        ArrayList<QuestionItem> temp = fixQuestions(mQuestionListResponse);
                        if (temp != null && temp.size() != 0) {
                            mQuestions.addAll(temp);
                        }
                    }
                } catch (Exception e) {
                }
                // Posted after the try block, so parse errors reach onListChage too.
                EventBus.getDefault().post(questionListData);
            }
        });
    }

    /**
     * MAIN thread mode delivers on the UI thread, so the progress and adapter calls here run there
     * regardless of which thread posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChage(QuestionListData data) {
        dismissProgress();
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts the response into flat QuestionItems in data order and never returns null: a null
     * response or empty data gives an empty list. Each typename comes from the first cate whose
     * cateid equals the question's type. With type "3" and cates [{"1","A"},{"3","B"}], the loop
     * stops at the second and sets "B"; with no match, typename stays null.
     */
    private ArrayList<QuestionItem> fixQuestions(QuestionListResponse mQuestionListResponse) {
        ArrayList<QuestionItem> items = new ArrayList<>();
        if (mQuestionListResponse != null) {
            ArrayList<QuestionData> mQuestionData = mQuestionListResponse.data;
            ArrayList<QuestionCate> mQuestionCate = mQuestionListResponse.cate;
            if (mQuestionData != null && mQuestionData.size() != 0) {
                for (QuestionData que : mQuestionData) {
                    QuestionItem queItem = new QuestionItem();
                    queItem.id = que.id;
                    queItem.title = que.title;
                    queItem.typeid = que.type;
                    queItem.url = que.url;
                    // 根据分类id找到分类名称
                    if (mQuestionCate != null && mQuestionCate.size() != 0) {
                        for (QuestionCate cate : mQuestionCate) {
                            // que.type is dereferenced, so a question without a type throws
                            // NullPointerException, which the catch in onSuccess absorbs.
                            if (que.type.equals(cate.cateid)) {
                                queItem.typename = cate.name;
                                break;
                            }
                        }
                    }
                    items.add(queItem);
                }

            }
        }
        return items;
    }

    /**
     * Adapter over QuestionItems with two view kinds: group headers inflated from item_help_head
     * show a category name, and rows from item_help_content show a title. The base class decides
     * where headers go and calls the create and bind hooks below, each of which casts the holder
     * to the kind its matching create hook builds.
     */
    private class HelpAdapter extends BaseGroupAdapter {

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return createItemHolder(parent, view, viewType);
        }

        @Override
        public void bindGroupHolder(RecyclerView.ViewHolder holder, int position) {
            bindHeaderHolder((HeaderViewHolder) holder, position);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createGroupHolder(ViewGroup parent, View view, int viewType) {
            return createHeaderHolder(parent, view, viewType);
        }

        public HelpAdapter(Context c, ArrayList<QuestionItem> list) {
            super(c, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_help_content, parent, false);
        }

        @Override
        public View createGroupItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_help_head, parent, false);
        }

        protected HeaderViewHolder createHeaderHolder(ViewGroup parent, View group, int headtype) {
            return new HeaderViewHolder(group);
        }

        protected ItemViewHolder createItemHolder(ViewGroup parent, View view, int viewType) {
            return new ItemViewHolder(view);
        }

        protected void bindItemHolder(ItemViewHolder holder, int position) {
            QuestionItem mItem = (QuestionItem) getItem(position);
            holder.titleView.setText(mItem.title);
            // The listener comes from the per-id cache, so rebinding a recycled row does not
            // allocate a new one.
            holder.itemView.setOnClickListener(addItemListener(mItem.id, mItem));
        }

        /**
         * Supplies the item's category id, not its name, as the header string for that position;
         * the displayed name is set separately in bindHeaderHolder.
         */
        @Override
        public String getHeaderString(int position) {
            QuestionItem item = (QuestionItem) getItem(position);
            return item.typeid;
        }

        public void bindHeaderHolder(HeaderViewHolder holder, int position) {
            QuestionItem item = (QuestionItem) getItem(position);
            holder.typeNameView.setText(item.typename);
        }
    }

    /**
     * Returns the cached listener for queNo, creating it on first use. The item is captured only
     * at creation, so a later item with the same id gets the first item's listener, and with it
     * that item's URL and title.
     */
    private ItemClickListener addItemListener(String queNo, QuestionItem item) {
        if (mQuestionListeners == null) {
            mQuestionListeners = new HashMap<String, ItemClickListener>();
        }
        ItemClickListener listener = mQuestionListeners.get(queNo);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mQuestionListeners.put(queNo, listener);
        }
        return listener;
    }

    /**
     * Emptying the cache makes the next bind create listeners from the current items.
     */
    private void clearItemListener() {
        if (mQuestionListeners != null) {
            mQuestionListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private QuestionItem item;

        public ItemClickListener(QuestionItem item) {
            this.item = item;
        }

        /**
         * Passes the question's URL and title to WebActivity as the "url" and "title" extras.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("url", item.url);
            intent.putExtra("title", item.title);
            WebActivity.startFrom(HelpActivity.this, intent);
        }
    }

    /**
     * Caches the header's category name view so each bind skips the lookup.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView typeNameView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            typeNameView = (TextView) itemView.findViewById(R.id.rebind_mobile_tv);
        }
    }

    /**
     * Caches the row's title view so each bind skips the lookup.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.feedback_authenticate_tv);
        }
    }
}
