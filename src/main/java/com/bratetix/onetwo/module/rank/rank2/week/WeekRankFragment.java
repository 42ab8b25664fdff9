/*
 * Shows the weekly ranking as a pull-to-refresh list. getUserList fetches the ranking, and
 * transData reshapes it into mUsers as one podium row for the first three entries plus one row per
 * later entry. An EventBus event then runs onListDataChange on the main thread, which ends the
 * pull animation and picks between the ranked rows and a single empty-state row. The inner adapter
 * reads mUsers and haveListData to choose a layout per position, and binds through showTop123 or
 * showNormal. The first load starts at creation, with no progress indicator.
 */
package com.bratetix.onetwo.module.rank.rank2.week;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.rank.rank2.RankListFixItem;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.rank.rank2.RankItem;
import com.bratetix.onetwo.pojo.rank.rank2.RankListResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeekRankFragment extends BaseFragment {

    /**
     * Index 0 is the podium row and later indexes hold one entry each, or the list holds a single
     * null placeholder in the empty state. It is refilled in place and never reassigned after
     * initList, and the adapter was given this same instance.
     */
    private ArrayList<RankListFixItem> mUsers;
    private WeekRankAdapter mUserAdapter;
    private PullLayout pullView;
    private MyRecyclerView rv_users;


    /**
     * Prefix and suffix placed around each raw count; loaded once in afterOnCreate.
     */
    private String zhuazhong, countSuffix;

    private int pageNo = 0;
    private int pageNum = 15;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_weekrank2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so onListDataChange receives each
        // WeekRankListData that getUserList posts.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        zhuazhong = getResources().getString(R.string.Rank_txt_14);
        countSuffix = getResources().getString(R.string.Rank_txt_15);

        // Only the top pull is enabled; getUserList sends no paging parameters and replaces the
        // whole list.
        pullView.setCanPullFoot(false);
        pullView.setDelayDist(150.0F);
        initList();
        // Must follow initList, which creates mUsers and the adapter that the response handler and
        // onListDataChange use.
        getUserList();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        // No extra work on first visibility, since the load already began in afterOnCreate.
        super.afterOnCreateAndFirstVisible();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                getUserList();
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new WeekRankAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        // No parameters are added; the body is parsed as RankListResponse and only its week list
        // is read.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/get_top?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // mUsers stays as it was, but the event is still posted so the pull animation
                // stops.
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    RankListResponse rankListResponse = gson.fromJson(s, RankListResponse.class);
                    // Rows change only for code "200"; other codes keep the previous rows. A null
                    // or malformed body or a missing code throws inside the try and is swallowed,
                    // with the same effect.
                    if (rankListResponse.getApi_code().equals("200")) {
                        ArrayList<RankItem> list = rankListResponse.week;
                        // Cleared before the emptiness check, so an empty or absent week list
                        // leaves mUsers empty, and onListDataChange turns that into the empty
                        // state.
                        mUsers.clear();
                        if (list == null || list.size() == 0) {
                            //数据列表为空，什么都不做
                        } else {
                            //数据列表不为空，需要做一些数据处理；
                            //如果数据处理失败，haveListData=false;
                            mUsers.addAll(transData(list));
                        }

                    }
                } catch (Exception e) {
                }
                // Reached on every success path, even after a swallowed exception.
                EventBus.getDefault().post(userListData);
            }
        });
    }

    /**
     * Entries 0 to 2 share one podium row, with missing slots left null, and each later entry gets
     * its own row. For 4 entries the result is [podium(0,1,2), row(3)]; for 1 entry it is
     * [podium(0,null,null)]. Row 0 is always the podium, so the result is never empty.
     */
    private ArrayList<RankListFixItem> transData(ArrayList<RankItem> list) {
        ArrayList<RankListFixItem> mlist = new ArrayList<>();

        int count = list.size();
        RankListFixItem top123Item = new RankListFixItem();
        if (count > 0) {
            top123Item.top1Item = list.get(0);
        }
        if (count > 1) {
            top123Item.top2Item = list.get(1);
        }
        if (count > 2) {
            top123Item.top3Item = list.get(2);
        }
        mlist.add(top123Item);
        if (count > 3) {
            for (int i = 3; i < count; i++) {
                RankListFixItem normalItem = new RankListFixItem();
                normalItem.normalItem = list.get(i);
                mlist.add(normalItem);
            }
        }
        return mlist;
    }

    /**
     * Runs on the main thread, so it may touch views and the adapter; unlike a progress-based
     * load, it only has the pull animation to end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(WeekRankListData data) {
        pullView.finishRefresh();
        // A null first row is the placeholder from an earlier empty state, which a failed refresh
        // leaves in place, so the empty state is kept.
        if (mUsers == null || mUsers.size() == 0 || mUsers.get(0) == null) {
            haveListData = false;
            mUsers.clear();
            // One null row keeps the item count at 1, and that row is drawn with the empty-data
            // layout.
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        // haveListData is set before this because every adapter callback branches on it.
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Reused event with no payload; the subscriber reads mUsers directly.
     */
    private WeekRankListData userListData = new WeekRankListData();

    private boolean haveListData = true;

    private class WeekRankAdapter extends BaseAdapter<RankListFixItem, WeekRankViewHolder> {

        public WeekRankAdapter(Context context, ArrayList<RankListFixItem> list) {
            super(context, list);
        }

        /**
         * Types are 0 podium, 1 sole normal row, 2 first normal row, 3 last normal row, 4 middle
         * rows and 5 empty state. The size check comes before the position checks because with 2
         * rows the one normal row is both first and last. With 4 rows, positions 0 to 3 give 0, 2,
         * 4, 3.
         */
        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                if (position == 0) {
                    return 0;
                }
                if (mUsers.size() == 2) {
                    return 1;
                }
                if (position == 1) {
                    return 2;
                }
                if (position == mUsers.size() - 1) {
                    return 3;
                }
                return 4;
            }
            return 5;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {

            // Type 4 and any unlisted type fall through to the plain row layout; without list data
            // every type gets the empty-data layout.
            if (haveListData) {
                if (viewType == 0) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_top123, parent, false);
                } else if (viewType == 1) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal_special, parent, false);
                } else if (viewType == 2) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal_first, parent, false);
                } else if (viewType == 3) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal_last, parent, false);
                }
                return LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal, parent, false);
            }
            return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);


        }

        @Override
        protected WeekRankViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            // One holder class serves all layouts; views whose ids the inflated layout lacks stay
            // null.
            return new WeekRankViewHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(WeekRankViewHolder holder, int params) {
            // Position 0 gets the podium binding and later positions get the single-entry binding,
            // matching getItemViewType. In the empty state the placeholder row is sized to the
            // list's current width and height so the empty view fills it.
            if (haveListData) {

                RankListFixItem item = getItem(params);
                if (item == null) {
                    return;
                }
                if (params == 0) {
                    showTop123(holder, item);
                } else {
                    showNormal(holder, item, params);
                }
            } else {
                //emptyData
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

    }

    /**
     * Every slot is written in both branches because a recycled view keeps what the last bind set.
     */
    private void showTop123(WeekRankViewHolder holder, RankListFixItem item) {
        if (item.top1Item != null) {
            holder.top1Avatar.setVisibility(View.VISIBLE);
            holder.top1Avatar.setAvatarUrl(ApiEndpoints.resolveImageUrl(item.top1Item.avatar));
            holder.top1Avatar.setVipTime("0");

            holder.top1Name.setText(item.top1Item.nickname);
            // Prefix, raw count and suffix joined with no separators.
            holder.top1Count.setText(zhuazhong+item.top1Item.count + countSuffix);
        } else {
            // INVISIBLE keeps the slot's space, so the other podium entries do not shift.
            holder.top1Avatar.setVisibility(View.INVISIBLE);

            holder.top1Name.setText("--");
            holder.top1Count.setText("--");
        }

        if (item.top2Item != null) {
            holder.top2Avatar.setVisibility(View.VISIBLE);
            holder.top2Avatar.setAvatarUrl(ApiEndpoints.resolveImageUrl(item.top2Item.avatar));
            holder.top2Avatar.setVipTime("0");

            holder.top2Name.setText(item.top2Item.nickname);
            holder.top2Count.setText(zhuazhong+item.top2Item.count + countSuffix);
        } else {
            holder.top2Avatar.setVisibility(View.INVISIBLE);

            holder.top2Name.setText("--");
            holder.top2Count.setText("--");
        }


        if (item.top3Item != null) {
            holder.top3Avatar.setVisibility(View.VISIBLE);
            holder.top3Avatar.setAvatarUrl(ApiEndpoints.resolveImageUrl(item.top3Item.avatar));
            holder.top3Avatar.setVipTime("0");

            holder.top3Name.setText(item.top3Item.nickname);
            holder.top3Count.setText(zhuazhong+item.top3Item.count + countSuffix);
        } else {
            holder.top3Avatar.setVisibility(View.INVISIBLE);

            holder.top3Name.setText("--");
            holder.top3Count.setText("--");
        }
    }

    /**
     * normalItem is set by transData for every row after the podium, so it is non-null at
     * positions 1 and up.
     */
    private void showNormal(WeekRankViewHolder holder, RankListFixItem item, int params) {
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatar.setAvatarUrl(ApiEndpoints.resolveImageUrl(item.normalItem.avatar));
        holder.avatar.setVipTime("0");
        holder.name.setText(item.normalItem.nickname);
        holder.count.setText(zhuazhong+item.normalItem.count + countSuffix);
    }

    /**
     * Resolves the ids of both the podium and single-entry layouts; only those present in the
     * given view are non-null.
     */
    private class WeekRankViewHolder extends RecyclerView.ViewHolder {

        public AvatarView top1Avatar, top2Avatar, top3Avatar;
        public AvatarView avatar;

        public TextView top1Name, top2Name, top3Name;
        public TextView name;
        public TextView top1Count, top2Count, top3Count;
        public TextView count;

        public WeekRankViewHolder(View itemView) {
            super(itemView);

            top1Avatar = (AvatarView) itemView.findViewById(R.id.top1avatarView);
            top2Avatar = (AvatarView) itemView.findViewById(R.id.top2avatarView);
            top3Avatar = (AvatarView) itemView.findViewById(R.id.top3avatarView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);

            top1Name = (TextView) itemView.findViewById(R.id.tv_top1name);
            top2Name = (TextView) itemView.findViewById(R.id.tv_top2name);
            top3Name = (TextView) itemView.findViewById(R.id.tv_top3name);
            name = (TextView) itemView.findViewById(R.id.tv_name);

            top1Count = (TextView) itemView.findViewById(R.id.tv_top1count);
            top2Count = (TextView) itemView.findViewById(R.id.tv_top2count);
            top3Count = (TextView) itemView.findViewById(R.id.tv_top3count);
            count = (TextView) itemView.findViewById(R.id.tv_count);

        }
    }
}
