/*
 * Shows a paged list of delivered items in a pull-to-refresh RecyclerView. Pulling down resets to
 * page 0, and pulling up asks for the page after the items already held. Each request callback
 * updates the shared mDolls list and the footer state, then posts one FaHuoListData event.
 * onListDataChange receives that event on the main thread, ends the pull animations and progress,
 * and refreshes the adapter. When the list is empty, a single null entry and the haveListData flag
 * make the adapter show one full-size empty-data row instead of item rows.
 */
package com.bratetix.onetwo.module.personal.wawa;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.wawa.fahuojicun.FaJiItem;
import com.bratetix.onetwo.pojo.wawa.fahuojicun.FaJiListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaHuoListFragment extends BaseFragment {


    /**
     * Its footer is enabled only after a full page arrives, which is what allows onLoadMore to
     * fire.
     */
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private FaHuoAdapter mDollAdapter;
    private ArrayList<FaJiItem> mDolls;
    /**
     * Read from resources in afterOnCreate; nothing else shown reads it.
     */
    private String defaultSumary;
    private HashMap<String, UserClickListener> mUserInfoListeners;
    private TextView tv_tip;
    private TextView tv_tip1;

    /**
     * Zero-based page index sent as "page"; pageNum is the page size sent as "num".
     */
    private int pageNo = 0;
    private int pageNum = 15;

    private int currentMode;//当前模式，刷新还是加载更多
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * A single instance is reused as the completion event for every request; it carries no data.
     */
    private FaHuoListData listDataChange = new FaHuoListData();

    /**
     * Shared by the adapter's view-type, inflate and bind steps, so one value covers every row; it
     * is set only in onListDataChange.
     */
    private boolean haveListData = true;//有无数据状态

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wawa_yifahuo);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so completion events are delivered for
        // the fragment's whole lifetime.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();

        // Must run before the first fetch, because the callbacks read mDolls and the adapter.
        initList();

        // Dismissed in onListDataChange, which runs after both success and failure.
        showProgress();
        getDollList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_tip1 = (TextView) findViewById(R.id.tv_tip1);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // TextUtils.isEmpty is true for null as well as "", so a missing config value hides the
        // tip.
        if (TextUtils.isEmpty(App.getApp().getAppConfig().zww_express_contact)) {
            tv_tip.setVisibility(View.GONE);
        } else {
            tv_tip.setText(App.getApp().getAppConfig().zww_express_contact);
            tv_tip.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(App.getApp().getAppConfig().zww_express_duihuan_tip)) {
            tv_tip1.setVisibility(View.GONE);
        } else {
            tv_tip1.setText(App.getApp().getAppConfig().zww_express_duihuan_tip);
            tv_tip1.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout view) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getDollList();
            }

            @Override
            public void onLoadMore(PullLayout view) {
                // This derives the next page from the item count, for example 30 items / 15 gives
                // page 2.
                pageNo = mDolls.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getDollList();
            }
        });
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mDolls = new ArrayList<>();
        mDollAdapter = new FaHuoAdapter(getActivity(), mDolls);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mDollAdapter);
    }


    private void getDollList() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));

        // The only request path; "page" and "num" are added to this URL as query parameters.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/mydolls?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // The footer stays pullable only when the list holds a whole number of full pages.
                // For example, 15 or 30 items enable it, while 0 or 22 items disable it because a
                // short page means there is no more data.
                if ((mDolls.size() % pageNum == 0) && mDolls.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posting routes UI work through onListDataChange, which EventBus delivers on the
                // main thread.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String responseInfo) {

                // A parse error or a code other than "200" leaves mDolls as it was, but the footer
                // state is still updated and completion is still posted.
                try {
                    FaJiListResponse response = new Gson().fromJson(responseInfo, FaJiListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<FaJiItem> dolls = response.data_delivered;
                        // A refresh replaces the list and drops cached listeners, while load-more
                        // appends.
                        if (currentMode != MODE_LOADMORE) {
                            mDolls.clear();
                            clearItemListener();
                        }

                        if (dolls != null && dolls.size() != 0) {
                            mDolls.addAll(dolls);
                        }
                    }

                } catch (Exception e) {

                }

                // This applies the same full-page rule as onFailure, to the list as it now stands.
                if ((mDolls.size() % pageNum == 0) && mDolls.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }


    /**
     * This runs on the main thread for every finished request, whichever pull started it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FaHuoListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        if (mDolls != null) {
            // Removes the first null entry, so an earlier empty-data placeholder never mixes with
            // real items.
            mDolls.remove(null);
        }
        if (mDolls == null || mDolls.size() == 0) {
            haveListData = false;
            // Puts back one null entry so the adapter has exactly one row to draw the empty-data
            // layout.
            mDolls.add(null);
        } else {
            haveListData = true;
        }

        mDollAdapter.notifyDataSetChanged();
    }

    /**
     * Rows are backed by mDolls. The view type and layout follow the fragment's haveListData flag
     * rather than each item.
     */
    private class FaHuoAdapter extends BaseAdapter {


        public FaHuoAdapter(Context context, ArrayList<FaJiItem> dolls) {
            super(context, dolls);
        }

        @Override
        public int getItemViewType(int position) {
            // This returns 0 for item rows and 1 for the empty-data row; each position gets the
            // same type.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = null;
            // This checks the flag directly rather than viewType; the two agree because
            // getItemViewType reads the same flag.
            if (haveListData) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_fahuo, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return view;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createHolder(parent, itemView, viewType);
        }

        protected WawaViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new WawaViewHolder(itemView);
        }

        protected void bindHolder(WawaViewHolder myholder, int position) {
            if (haveListData) {
                FaJiItem item = (FaJiItem) getItem(position);
                // Skips a null entry such as the empty-data placeholder.
                if (item != null) {
                    ImageLoader.loadSource(getContext(), myholder.image, ApiEndpoints.resolveImageUrl(item.img));
                    myholder.name.setText(item.name);
                    myholder.order.setText(item.intro);
                    myholder.status.setText(item.time);
                }
            } else {
                // empty-data placeholder fills the whole list area
                myholder.itemView.getLayoutParams().height = rv_users.getHeight();
                myholder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((WawaViewHolder) holder, position);
        }


    }

    private class WawaViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView status;
        public TextView order;

        /**
         * If the inflated layout lacks one of these ids, findViewById leaves that field null; the
         * placeholder branch of bindHolder reads none of them.
         */
        public WawaViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_wawa);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            status = (TextView) itemView.findViewById(R.id.tv_status);
            order = (TextView) itemView.findViewById(R.id.tv_order);
        }
    }

    /**
     * This lazily creates the map and returns one listener per key. A repeated key returns the
     * cached listener and ignores the new user.
     */
    private UserClickListener addItemListener(String key, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener listener = mUserInfoListeners.get(key);
        if (listener == null) {
            listener = new UserClickListener(user);
            mUserInfoListeners.put(key, listener);
        }
        return listener;
    }

    /**
     * Called on refresh and in onDestroy, so cached listeners never outlive the rows they were
     * made for.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds the User passed at creation for use by onClick.
     */
    private class UserClickListener implements View.OnClickListener {
        private User user;

        public UserClickListener(User user) {
            this.user = user;
        }


        @Override
        public void onClick(View v) {
        }
    }
}
