/*
 * Shows a paged list of users fetched from the server, and a tap on a row opens that user's
 * profile. The first page loads when the fragment first becomes visible. Pulling down reloads from
 * page 0, and pulling the footer appends the next page. Both network callbacks end by posting the
 * shared listDataChange event. Its main-thread subscriber stops the pull animations, hides the
 * progress, swaps an empty list for a single null placeholder row and redraws. Row click listeners
 * are cached per userid and dropped whenever the list is cleared.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.xingtan;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.record.TuiGuangUser;
import com.bratetix.onetwo.pojo.record.TuiGuangUserListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XingTanUserListFragment extends BaseFragment {
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    /**
     * Zero-based page index, sent as "page". pageNum is the page size, sent as "num", and also the
     * divisor used to decide whether more pages may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private ArrayList<TuiGuangUser> mUsers;
    private UserListAdapter mUserAdapter;
    /**
     * Tells the response handler whether to replace the list (refresh) or append to it (load
     * more).
     */
    private int currentMode = MODE_REFRESH;
    private HashMap<String, UserClickListener> mUserInfoListeners;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * One instance is reused for every post, so subscribers receive the same object each time.
     */
    private XingTanUserListData listDataChange = new XingTanUserListData();
    /**
     * Chooses between the user row layout and the full-size empty layout in the adapter. It is set
     * in onListDataChange before each redraw.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the list event can
        // reach this fragment for its whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initList();
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullTo) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullTo) {
                // Derives the next page from how many rows are held. With 30 users and pageNum 15
                // this asks for page 2. It relies on the footer being enabled only when the count
                // is a nonzero multiple of pageNum.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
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
        mUsers = new ArrayList<>();
        mUserAdapter = new UserListAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("page", String.valueOf(pageNo));
        actionParam.put("num", String.valueOf(pageNum));
        actionParam.put("userid", App.getApp().getUserInfo().userid);

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/my/shows?", actionParam, new HttpCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    TuiGuangUserListResponse data = gson.fromJson(json, TuiGuangUserListResponse.class);
                    if (data.getApi_code().equals("200")) {
                        ArrayList<TuiGuangUser> result = data.data;
                        // Only a refresh clears the list and the listener cache, and only after a
                        // "200" reply, so a refresh that fails keeps the old rows.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }

                        if (result != null && result.size() != 0) {
                            mUsers.addAll(result);

                        }

                    }
                } catch (Exception e) {
                }
                // Reached even when parsing throws or the code is not "200", so the pull
                // animations still finish. A full last page keeps the footer on: 30 rows with
                // pageNum 15 leaves 0, so more can be loaded. 37 rows leaves 7, so the end is
                // reached. An empty list always disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);

            }

            @Override
            public void onFailure(Throwable error) {
                // Same footer rule as on success, applied to the rows already held. A failed load
                // more can be retried only if the list still ends on a full page.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(XingTanUserListData data) {
        // Both finish calls run in either mode, since the event does not say which pull started
        // the load.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Skips events that arrive before initList has created the list.
        if (mUsers == null) {
            return;
        }
        // An empty list gets one null entry, so the adapter has a row for the empty layout. Each
        // update removes it first. Its size of 1 keeps the footer disabled.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }

        mUserAdapter.notifyDataSetChanged();
    }


    private class UserListAdapter extends BaseAdapter {
        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            bindHolder((RecordViewHolder) viewholder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            return createHolder(parent, v, viewType);
        }

        public UserListAdapter(Context context, ArrayList<TuiGuangUser> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type, and it flips with haveListData. The list is either all user
            // rows or the single placeholder row.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout is chosen from haveListData when the view is created, not from viewType.
            return haveListData ? LayoutInflater.from(getContext()).inflate(
                    R.layout.item_tuiguang_user, parent, false) : LayoutInflater.from(getContext()).inflate(
                    R.layout.layout_emptydata, parent, false);
        }

        protected RecordViewHolder createHolder(ViewGroup parent, View v, int viewType) {
            return new RecordViewHolder(v);
        }

        protected void bindHolder(RecordViewHolder holder, int position) {
            if (haveListData) {
                TuiGuangUser user = (TuiGuangUser) getItem(position);
                // Skips null entries, which the parsed reply could contain.
                if (user != null) {
                    holder.nickText.setText(user.nickname);
                    holder.longText.setText(user.kaibo_time);
                    holder.numText.setText(user.qixia_shows);
                    holder.timeText.setText(user.regtime);
                    holder.userNumberText.setText(user.usernumber);
                    // The listener comes from the per-userid cache, so rebinding a row reuses one
                    // listener per user instead of creating a new one.
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                // Stretches the placeholder to the RecyclerView's current size so the empty layout
                // fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }


    /**
     * Holds the five text views of a user row. The placeholder row is wrapped in this holder too,
     * but bindHolder never touches its views while haveListData is false.
     */
    private class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView numText;
        public TextView nickText;
        public TextView longText;
        public TextView userNumberText;
        public TextView timeText;


        public RecordViewHolder(View itemView) {
            super(itemView);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            nickText = (TextView) itemView.findViewById(R.id.tv_nick);
            longText = (TextView) itemView.findViewById(R.id.tv_long);
            userNumberText = (TextView) itemView.findViewById(R.id.tv_usernumber);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Cached by userid. The map is created on first use and emptied on refresh and on destroy.
     */
    private UserClickListener addItemListener(String userid, TuiGuangUser user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        // A user already in the map keeps its first listener, and with it the TuiGuangUser it was
        // built with, until the map is cleared.
        UserClickListener oldlistener = mUserInfoListeners.get(userid);
        if (oldlistener == null) {
            UserClickListener newlistener = new UserClickListener(user);
            mUserInfoListeners.put(userid, newlistener);
            oldlistener = newlistener;
        }
        return oldlistener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class UserClickListener implements View.OnClickListener {
        private TuiGuangUser user;

        public UserClickListener(TuiGuangUser user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            // Opens the profile for the userid of the user captured when the listener was created.
            UserInfoActivity.startFrom(getContext(), user.userid);
        }
    }
}
