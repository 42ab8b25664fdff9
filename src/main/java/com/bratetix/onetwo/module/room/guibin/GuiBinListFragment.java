/*
 * Shows a room's paged list of guibin users together with popularity and guibin counts, and
 * forwards taps to a GuiBinListener set by the host. Creation registers the fragment on EventBus,
 * then afterOnCreate shows the counts, builds the adapter and fetches page 0. Pulling down
 * refetches page 0, and pulling up asks for the page that follows the rows already held. Each
 * network callback posts an event, and onListDataChange then stops the pull animations and rebinds
 * the adapter on the main thread. When the list is empty, a single null row switches the adapter
 * to the empty-data layout.
 */
package com.bratetix.onetwo.module.room.guibin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.room.GuiBinListResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.bratetix.onetwo.widget.view.roomuser.RoomUser;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuiBinListFragment extends BaseFragment {

    private LinearLayout parentLL;
    private TextView tv_kaitong;
    private TextView tv_pop;
    private TextView tv_guibin;

    private MyRecyclerView rv_list;

    private UserAdapter mUserAdapter;
    private ArrayList<RoomUser> mUsers;
    private RelativeLayout parentRL;
    private PullLayout pullView;

    private String mRoomNumber;
    private String mPop;
    private String mGuibin;

    /**
     * A single instance is reused as the event object; posting it makes every registered
     * subscriber of this type run showUserCount on the main thread.
     */
    private CountChangeData countChangeData = new CountChangeData();

    /**
     * Zero-based page index, sent as "page"; pageNum is the page size, sent as "pagesize".
     */
    private int pageNo = 0;
    private int pageNum = 15;
    /**
     * Starts at 0 (MODE_REFRESH), so the first fetch replaces the list rather than appending to
     * it.
     */
    private int currentMode;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Carries no data; only its type matters, since posting it routes control to onListDataChange.
     */
    private GuiBinListData userListData = new GuiBinListData();
    /**
     * A fragment-wide flag, not a per-row one: false means mUsers holds only the null placeholder
     * and every row uses the empty-data layout.
     */
    private boolean haveListData = true;
    private GuiBinListener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_guibin_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // A missing key yields null, and showUserCount later turns a null count into "0".
        mRoomNumber = bundle.getString("roomnumber");
        mPop = bundle.getString("pop_num");
        mGuibin = bundle.getString("guibin_num");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before any fetch starts, so the posted events reach onCountChange and
        // onListDataChange; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showUserCount();
        // initList must run before getUserList, because both network callbacks read mUsers and
        // pullView, and onListDataChange uses the adapter.
        initList();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_pop = (TextView) findViewById(R.id.tv_pop);
        tv_guibin = (TextView) findViewById(R.id.tv_guibin);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_kaitong.setOnClickListener(this);
        parentRL.setOnClickListener(this);
        parentLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // A refresh always restarts at page 0 and replaces the list when the response
                // succeeds.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // Derives the next page from the rows held, e.g. 30 rows with pageNum 15 gives
                // page 2. A partial last page cannot reach this, because foot pulling is then
                // disabled.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.parentRL:
                if (listener != null) {
                    listener.onParentClick();
                }
                break;
            case R.id.tv_kaitong:
                KaiGuiZuActivity.startFrom(getActivity(), mRoomNumber);
                break;
        }
    }

    /**
     * Posting through EventBus applies the new values on the main thread, even when this method is
     * called from another thread.
     */
    public void setPopAndGuiBin(String pop, String guibin) {
        this.mPop = pop;
        this.mGuibin = guibin;
        EventBus.getDefault().post(countChangeData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCountChange(CountChangeData countChangeData) {
        showUserCount();
    }

    /**
     * Null or empty counts become "0". The null checks on the views let this run before they are
     * bound.
     */
    private void showUserCount() {
        if (TextUtils.isEmpty(mPop)) {
            mPop = "0";
        }
        if (TextUtils.isEmpty(mGuibin)) {
            mGuibin = "0";
        }
        if (tv_guibin != null) {
            tv_guibin.setText(mGuibin);
        }
        if (tv_pop != null) {
            tv_pop.setText(mPop);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the cached item listeners and recycles the six badge bitmaps held in BitmapCache,
        // then stops receiving events.
        clearItemListener();
        clearBitmap();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("getuserlist");
        param.put("guibin", "1");
        param.put("roomnumber", mRoomNumber);
        param.put("pagesize", String.valueOf(pageNum));
        param.put("page", String.valueOf(pageNo));
        // Sends a GET with action getuserlist, guibin=1, the room number, the page size and the
        // page. Both callbacks end by posting userListData, so UI work happens in
        // onListDataChange.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                // Foot pulling is allowed only when the list is non-empty and its size is an exact
                // multiple of the page size: 30 rows enable it, while 22 rows (a partial last
                // page) or 1 placeholder row disable it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onSuccess(String str) {
                try {
                    // Malformed JSON or a null api code throws; the exception is swallowed and the
                    // list is left as it was.
                    GuiBinListResponse response = new Gson().fromJson(str, GuiBinListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<RoomUser> temps = response.user;
                        // Only a response with code "200" reaches this point: refresh mode clears
                        // the rows and the listener cache, while load-more appends. An empty or
                        // null user array after a refresh leaves the list empty.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (temps == null || temps.size() == 0) {
                        } else {
                            mUsers.addAll(temps);
                        }
                    }
                } catch (Exception e) {
                }

                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(userListData);
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(GuiBinListData data) {
        // Both animations are ended whichever pull started the request, and so is any progress
        // indicator.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the previous placeholder (the first null) before testing emptiness, so
        // placeholders never pile up across refreshes.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            // One null row makes the adapter draw a single empty-data item instead of nothing.
            haveListData = false;
            // placeholder item for the empty view
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter {

        public UserAdapter(Context context, ArrayList<RoomUser> users) {
            super(context, users);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, taken from haveListData, so a data row and the
            // empty layout never appear together.
            if (haveListData) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout is chosen from the same flag; the viewType argument is not consulted.
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_guibin_list, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            return createUserViewHolder(parent, v, viewType);
        }

        protected UserViewHolder createUserViewHolder(ViewGroup parent, View v, int viewType) {
            return new UserViewHolder(v);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUserViewHolder((UserViewHolder) holder, position);
        }

        protected void bindUserViewHolder(UserViewHolder holder, int position) {
            if (haveListData) {
                // Skips a null entry, which is only possible while the flag is true.
                RoomUser user = (RoomUser) getItem(position);
                if (user != null) {
                    holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    // Only whether viplevel is set and not "0" is used; the level value itself is
                    // not passed to the avatar.
                    if (!TextUtils.isEmpty(user.viplevel) && !"0".equals(user.viplevel)) {
                        holder.avatarView.setVipTime(String.valueOf(DateUtils.now() + 10 * 1000L));// 未来时间
                    } else {
                        holder.avatarView.setVipTime("0");
                    }

                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(null);
                    holder.infoView.setLevel(user.richlevel);

                    // The listener is taken from a cache keyed by userid, so rebinding reuses one
                    // instance per user until the cache is cleared.
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));

                    // 贵宾
                    if ("0".equals(user.guizhu) || TextUtils.isEmpty(user.guizhu)) {
                        // Hidden for "0" or empty guizu. Values "1" to "6" show the badges gb_1 to
                        // gb_6, and any other value hides the icon as well.
                        holder.guibinIcon.setVisibility(View.GONE);
                    } else if ("1".equals(user.guizhu)) {
                        holder.guibinIcon.setVisibility(View.VISIBLE);
                        holder.guibinIcon.setImageBitmap(BitmapCache.get(R.drawable.gb_1));
                    } else if ("2".equals(user.guizhu)) {
                        holder.guibinIcon.setVisibility(View.VISIBLE);
                        holder.guibinIcon.setImageBitmap(BitmapCache.get(R.drawable.gb_2));
                    } else if ("3".equals(user.guizhu)) {
                        holder.guibinIcon.setVisibility(View.VISIBLE);
                        holder.guibinIcon.setImageBitmap(BitmapCache.get(R.drawable.gb_3));
                    } else if ("4".equals(user.guizhu)) {
                        holder.guibinIcon.setVisibility(View.VISIBLE);
                        holder.guibinIcon.setImageBitmap(BitmapCache.get(R.drawable.gb_4));
                    } else if ("5".equals(user.guizhu)) {
                        holder.guibinIcon.setVisibility(View.VISIBLE);
                        holder.guibinIcon.setImageBitmap(BitmapCache.get(R.drawable.gb_5));
                    } else if ("6".equals(user.guizhu)) {
                        holder.guibinIcon.setVisibility(View.VISIBLE);
                        holder.guibinIcon.setImageBitmap(BitmapCache.get(R.drawable.gb_6));
                    } else {
                        holder.guibinIcon.setVisibility(View.GONE);
                    }
                }
            } else {
                // The placeholder row takes the RecyclerView's current size, so the empty layout
                // fills the list area.
                holder.itemView.getLayoutParams().height = rv_list.getHeight();
                holder.itemView.getLayoutParams().width = rv_list.getWidth();
            }
        }
    }

    /**
     * Also wraps the empty-data layout; if that layout lacks these ids, the fields are null, but
     * the empty branch of bindUserViewHolder uses only itemView.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView guibinIcon;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            guibinIcon = (ImageView) itemView.findViewById(R.id.iv_guibin);
        }
    }

    /**
     * Created lazily on first use; cleared on a successful refresh and on destroy.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for the key, or else creates one around this user. A later
     * RoomUser with the same id reuses the first listener and its captured user.
     */
    private UserClickListener addItemListener(String cacheKey, RoomUser user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener itemClickListener = mUserInfoListeners.get(cacheKey);
        if (itemClickListener == null) {
            itemClickListener = new UserClickListener(user);
            mUserInfoListeners.put(cacheKey, itemClickListener);
        }
        return itemClickListener;
    }

    private class UserClickListener implements View.OnClickListener {

        private RoomUser user;

        public UserClickListener(RoomUser user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onUserClick(user.userid);
            }
        }
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Callbacks for the host: a tap on the parent layout and a tap on a user row.
     */
    public interface GuiBinListener {
        void onParentClick();

        void onUserClick(String userid);
    }

    /**
     * May be left null, in which case parent and row taps do nothing.
     */
    public void setListener(GuiBinListener listener) {
        this.listener = listener;
    }

    /**
     * Recycles, by drawable id, the same six badge bitmaps that bindUserViewHolder loads.
     */
    private void clearBitmap() {
        BitmapCache.recycle(R.drawable.gb_1);
        BitmapCache.recycle(R.drawable.gb_2);
        BitmapCache.recycle(R.drawable.gb_3);
        BitmapCache.recycle(R.drawable.gb_4);
        BitmapCache.recycle(R.drawable.gb_5);
        BitmapCache.recycle(R.drawable.gb_6);
    }

}
